/**
 * Creates and deletes profiles by name and gives the profiles path.
 */
public interface FFProfileOperations {

	void CreateProfile(String profile);
	
	void DeleteProfile(String profile);

	String GetFFProfilesPath();
}
