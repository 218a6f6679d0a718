/*
 * Loads classes from the given URLs and grants them permissions according to their signing
 * certificates. The other methods work by reflection on classes from this loader: create_object
 * builds an instance with the no-argument constructor, invoke_method calls a public method, and
 * get_field reads a public field. Each of these logs what went wrong and returns null instead of
 * throwing.
 */
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.cert.Certificate;

public class JarClassLoader extends URLClassLoader
{

    private static final String LOG_MODULE_NAME =  "JarClassLoader";


    public JarClassLoader(URL[] url, ClassLoader parent) {
        super(url, parent);
    }

    public JarClassLoader(URL[] url)
    {
        super(url);

    }

    /**
     * This function checks the certificates and grants needed permissions in case
     * of valid certificates.
     *
     * Returns needed permissions for the code.
     */
    protected PermissionCollection getPermissions(CodeSource codeSource)
    {
        // Unsigned code gets only what the current Policy grants its code source.
        Certificate[] certs = codeSource.getCertificates();
        if (certs == null) 
        {
	    CpIs.tderror(CpIs.TdTopicComponent,4,0,"Using code without certificates.");
            return Policy.getPolicy().getPermissions(codeSource);
        }

	CpIs.tderror(CpIs.TdTopicComponent,4,0,"Verifying certificate");

        // in case of a trusted certificate - grant the permissions of this loader
        if (CertChecker.check(certs, false))
        {
            // When the certificate check passes, the code gets the same permissions as this
            // loader's own protection domain.
            return getClass().getProtectionDomain().getPermissions();
        }

	CpIs.tderror(CpIs.TdTopicComponent,4,0,"Using code with certificate that is not trusted.");
        return Policy.getPolicy().getPermissions(codeSource);

    }

    public Object create_object(String class_name)
    {

        Class c = this.findLoadedClass(class_name); // a class is defined once per loader
        try
        {
            // findClass searches only this loader's URLs. If that fails, loadClass tries again
            // with parent delegation.
            if (c == null)
                c = this.findClass(class_name);
        } catch (ClassNotFoundException e)
        {
            try
            {
                c=this.loadClass(class_name);
            } catch (ClassNotFoundException e1)
            {
                return null;
            }
        }
        try
        {
            // Needs an accessible no-argument constructor. An exception thrown by the constructor
            // itself is not caught here.
            return c.newInstance();
        } catch (IllegalAccessException e) 
		{
             CpIs.tderror(CpIs.TdTopicComponent,4,0,"JarClassLoader. Can not create " + class_name + ": " + e);
             return null;
        } catch (InstantiationException e) 
		{
             CpIs.tderror(CpIs.TdTopicComponent,4,0,"JarClassLoader. Can not create " + class_name + ": " + e);
             return null;
        }
    }

    /**
     * Invokes a public method of the named class, passing the class object as the target.
     */
    public Object invoke_method(String class_name, String name, Object params[], Class classes[])
    {
        Class c = null;
        try
        {
            // loadClass tries the parent loader first, unlike create_object.
            c = this.loadClass(class_name);

        } catch (ClassNotFoundException e1)
        {
            return null;
        }

        Method m = null;

        try
        {
            // Try to get needed method
            m = c.getMethod(name, classes);
        } catch (NoSuchMethodException e)
        {
            String str = "JarClassLoader. Can not find method " + name + "(";
            // Builds the parameter list for the trace. With classes null, getMethod looks up a
            // no-argument method, but this loop would then fail.
            for (int i =0 ;i<classes.length;i++)
               str += classes[i].getName() +", ";
            CpIs.tderror(CpIs.TdTopicComponent,4,0,str + ") in class " + class_name);
            return null;
        }

        m.setAccessible(true);
        int mods = m.getModifiers();

        // getMethod returns only public methods, so this check rejects nothing it returns.
        if (!Modifier.isPublic(mods))
        {
            CpIs.tderror(CpIs.TdTopicComponent,4,0,"JarClassLoader. Method " + name + " in class " + class_name +
            " in not public.");
            return null;
        }

        try
        {
            // finally, activate the method!

            return m.invoke(c, params);

        }catch (InvocationTargetException e) 
		{
           CpIs.tderror(CpIs.TdTopicComponent,4,0,"JarClassLoader. Method " + name + " in class " + class_name +
           " reproduce InvocationTargetException: " + e.getCause());
           return null;
        }   catch (IllegalAccessException e) 
		{
           CpIs.tderror(CpIs.TdTopicComponent,4,0,"JarClassLoader. Method " + name + " in class " + class_name +
           " reproduce IllegalAccessException.");
           return null;
        }
    }

    public Object get_field(Object obj, String name)
    {

        // In case the method can get String instead of object
        if (obj instanceof String)
        {
             String str_save =(String) obj;
             
             obj = this.create_object((String)obj);
             if (obj == null)
             {
                 CpIs.tderror(CpIs.TdTopicComponent,4,0,"JarClassLoader. Can not create object: " + str_save);
                 return null;
             }
        }

        Field f;

        String class_name = obj.getClass().getName();

        try
        {
            // getField finds only public fields, including inherited ones.
            f = obj.getClass().getField(name);

        } catch (NoSuchFieldException e1)
        {
            CpIs.tderror(CpIs.TdTopicComponent,4,0,"JarClassLoader. Can not find field " + name + " in class " + class_name);
            return null;
        }

        f.setAccessible(true);
        int mods = f.getModifiers();

        if (!Modifier.isPublic(mods))
        {
            CpIs.tderror(CpIs.TdTopicComponent,4,0,"JarClassLoader. Method " + name + " in class " + class_name +
            " in not public.");
            return null;
        }

        try
        {
            // finally, read the field value
            return f.get(obj);

        }catch (IllegalAccessException e)
		{
           CpIs.tderror(CpIs.TdTopicComponent,4,0,"JarClassLoader. Method " + name + " in class " + class_name +
           " reproduce IllegalAccessException.");
           return null;
        }
    }

}
