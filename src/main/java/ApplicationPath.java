/*-----------------------------------------------------------

                     ApplicationPath class

 Description:

 This class defines the container for application paths.
------------------------------------------------------------*/
public class ApplicationPath
{
  /*-------------------- Member variables ------------------*/

  private String path;
  /**
   * False when the one-argument constructor is used.
   */
  private boolean isWow64;

  /*-------------------- Public methods --------------------*/

  public ApplicationPath (String path)
  {
    // Delegates so that both constructors share one place that sets the fields.
    this(path, false);
  }

  public ApplicationPath (String path, boolean isWow64)
  {
    this.path = path;
    this.isWow64 = isWow64;
  }

  public String getPath ()
  {
    return path;
  }


  public boolean isWow64 ()
  {
    return isWow64;
  }

};
