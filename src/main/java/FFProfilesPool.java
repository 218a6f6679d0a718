/*
 * Keeps a pool of named profile folders, each named prefix + millisecond timestamp + suffix, and
 * hands them out one at a time. The constructor first adopts existing matching folders that have
 * no parent.lock file, then creates new ones if none were found. acquireProfile moves a name from
 * the free list to the taken list and refills the free list when it is empty. removeAllProfiles
 * deletes every profile in both lists, strips lines ending in the suffix from profiles.ini through
 * a temporary copy, and deletes elf.txt. All profile operations and the profiles path come from
 * the FFProfileOperations object given to the constructor.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

public class FFProfilesPool {
	final String FF_SNXAM_PROFILE_PREFIX = "SNXAppMode_";
	final String FF_SNXAM_PROFILE_SUFFIX = "_CPProfile";
	final int MIN_POOL_SIZE = 1;
	/**
	 * Number of profiles created when acquireProfile finds the free list empty.
	 */
	final int SECOND_ALLOC_SIZE = 3;
	private FFProfileOperations FFoperator;
	/**
	 * Names of free profiles; acquireProfile always takes from the front.
	 */
	private LinkedList SNXAMProfiles = new LinkedList();
	/**
	 * Names already handed out; they are kept only so removeAllProfiles can delete them.
	 */
	private LinkedList SNXAMTakenProfiles = new LinkedList();
	
	FFProfilesPool(FFProfileOperations _FFoperator) {
		FFoperator = _FFoperator;
		LoadExistsProfiles();
		if (SNXAMProfiles.size() < 1){
			// With an empty free list this asks for exactly one new profile.
			CreatePool(1-SNXAMProfiles.size());
		}		
	}
	
	private void CreatePool(int nofProfilesToAdd) {
		if (nofProfilesToAdd <= 0)
			return;
		else {
			for (int i=0; i<nofProfilesToAdd; i++) { 
				// offset the timestamp by 100 ms per profile to keep the names unique
				CreateNewProfile(i*100);
			}
		}
	}

	/**
	 * Builds the name from the current epoch milliseconds plus iv, e.g. time 1000 and iv 200 give
	 * "SNXAppMode_1200_CPProfile". The name is added to the free list only if a matching folder
	 * then exists.
	 */
	private void CreateNewProfile(int iv) {
		// first get uniq name
		String newProfileName;
		newProfileName = new String(new Long(new Date().getTime() + (long)iv).toString());
		newProfileName = FF_SNXAM_PROFILE_PREFIX + newProfileName + FF_SNXAM_PROFILE_SUFFIX;
		
		// now create the profile
		FFoperator.CreateProfile(newProfileName);
		
		// now check if created successfully
		final String _newProfileName = newProfileName;
		File FFProfileDir = new File(FFoperator.GetFFProfilesPath());
		// Matching uses endsWith, so a folder name with extra leading text before the generated
		// name still counts as created.
		File[] FFSNXAMDirs = FFProfileDir.listFiles(new FilenameFilter() {
		      public boolean accept(File dir, String name) {
		          return name.endsWith(_newProfileName);
		      }
		    });
		
		// If creation fails, the name is only logged, so the pool can end up smaller than
		// requested.
		if (FFSNXAMDirs != null && FFSNXAMDirs.length > 0) 
			SNXAMProfiles.addLast(newProfileName);
		else
			System.out.println("Failed to create profile " + newProfileName + " in " + FFProfileDir);
			
	}

	public String acquireProfile(){
		String FirstProfile;
		
		// An empty pool is refilled with SECOND_ALLOC_SIZE profiles, and null is returned only if
		// none of them could be created.
		if (SNXAMProfiles.size() <= 0) {
			System.out.println("acquireProfile:  " + SNXAMProfiles.size() + " <=0");
			CreatePool(SECOND_ALLOC_SIZE);
			if (SNXAMProfiles.size() <= 0) {
				System.out.println("acquireProfile:  failed to recreate profiles pool");
				return null;
			}
		}
		
		FirstProfile = (String) (SNXAMProfiles.getFirst()); 
		SNXAMProfiles.removeFirst();
		SNXAMTakenProfiles.addFirst(FirstProfile);
		return FirstProfile;
	}
	
	public void removeAllProfiles() {
		// remove all profiles from SNXAMProfiles pool
		Iterator i = SNXAMProfiles.iterator();
		while (i.hasNext()) {
			String p;
			p=(String)(i.next());
			FFoperator.DeleteProfile(p);
			i.remove();
		}
		
		// remove all profiles from SNXAMTakenProfiles pool
		i = SNXAMTakenProfiles.iterator();
		while (i.hasNext()) {
			String p;
			p=(String)(i.next());
			FFoperator.DeleteProfile(p);
			i.remove();
		}
		
		// now remove them from profiles.ini as well
		String FFPath = FFoperator.GetFFProfilesPath().substring(0, FFoperator.GetFFProfilesPath().length()-8);
		boolean tmpWritten = false;
		try (BufferedReader in = new BufferedReader(new FileReader(FFPath + "\\profiles.ini"));
		     PrintWriter out = new PrintWriter
		        (new BufferedWriter(new FileWriter(FFPath + "\\profiles_tmp.ini")))) {
		    String line = in.readLine();
		    while (line != null) {
		        // Every line ending in the profile suffix is dropped, including lines for profiles
		        // that are in neither list.
		        if (!line.endsWith(FF_SNXAM_PROFILE_SUFFIX))
		        	out.println(line);
		        line = in.readLine();
		    }
		    // PrintWriter swallows IO errors, so checkError is the only way to learn that the
		    // temporary copy is incomplete.
		    tmpWritten = !out.checkError();
		} catch (Exception E) {
			System.out.println("removeAllProfiles: failed to failed to write profiles_tmp.ini: " + E.getMessage());
		} 
		// profiles.ini is overwritten only from a temporary copy that was fully written, so a
		// failed first pass leaves it untouched.
		if (tmpWritten) try (BufferedReader in = new BufferedReader(new FileReader(FFPath + "\\profiles_tmp.ini"));
		     PrintWriter out = new PrintWriter
		        (new BufferedWriter(new FileWriter(FFPath + "\\profiles.ini")))) {
		    String line = in.readLine();
		    while (line != null) {
		        out.println(line);
		        line = in.readLine();
		    }
		} catch (Exception E) {
			System.out.println("removeAllProfiles: failed to failed to write the new profiles.ini: " + E.getMessage());
		}
		// The temporary file is deleted whether or not the copy back succeeded.
		try {
			// delete profiles_tmp.ini
			File profiles_tmp = new File(FFPath + "\\profiles_tmp.ini");
			profiles_tmp.delete();
		} catch (Exception E) {
			 System.out.println("removeAllProfiles: failed to delete profiles_tmp.ini: " + E.getMessage());
		}
		
		// now delete the exclude list file elf.txt
		File exclude_list_file = new File(FFoperator.GetFFProfilesPath()+"\\elf.txt");
		exclude_list_file.delete();
	}
	
	private void LoadExistsProfiles(){
		final String _FF_SNXAM_PROFILE_SUFFIX = FF_SNXAM_PROFILE_SUFFIX;
		File FFProfileDir = new File(FFoperator.GetFFProfilesPath());
		File[] FFSNXAMDirs = FFProfileDir.listFiles(new FilenameFilter() {
		      public boolean accept(File dir, String name) {
		          return name.endsWith(_FF_SNXAM_PROFILE_SUFFIX);
		      }
		    });
		if (FFSNXAMDirs == null)
			return;
		
		for(int i = 0; i < FFSNXAMDirs.length; i++) { 
			// A profile whose folder contains parent.lock is skipped, so it is never put in the
			// pool.
			File profileLockFile = new File(FFoperator.GetFFProfilesPath()+"\\"+FFSNXAMDirs[i].getName() + "\\parent.lock");
			if (!profileLockFile.exists()) {
				String pn;
				pn = FFSNXAMDirs[i].getName();
				// Cuts off any text before the prefix so the stored name matches the form
				// CreateNewProfile produces.
				String SNXAMpn = new String(pn.substring(pn.indexOf(FF_SNXAM_PROFILE_PREFIX)));
				SNXAMProfiles.addFirst(SNXAMpn);
			}
		}
		
	}
	
}
