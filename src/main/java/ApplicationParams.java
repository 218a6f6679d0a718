/***************************************************************************
*                                                                          *
* Class Name      : ApplicationParams.java                                 *
*                                                                          *
* Class Description:                                                       *
*                                                                          *
* This class is used to wrap the application's name, source and additional *
* data                                                                     *
*                                                                          *
****************************************************************************/
class ApplicationParams
{
    /**
     * ApplicationVerifier compares all four strings with equalsIgnoreCase when looking for a
     * duplicate queued request, so an instance placed in its pending queue should carry non-null
     * values.
     */
    String shortCmd=null, name=null,args=null,appLaunchCmd=null;
    /**
     * Compared with == in that same duplicate check, so only exact type matches count.
     */
    int appType=0;

/***************************************************************************
*                                                                          *
* Function name      : ApplicationParams (Constructor)                     *
*                                                                          *
* Description        : initialize the parameters                           *
*                                                                          *
* Input parameters   : application short command, name, type,              *
*                      additional arguments and launch command             *
*                                                                          *
***************************************************************************/
    ApplicationParams(String _shortCmd,String _Name, int _Type,String _Args,
                        String _appLaunchCmd )
    {
        // The references are stored as given and are never changed after construction.
        shortCmd = _shortCmd;
        name = _Name;
        appType = _Type;
        args = _Args;
        appLaunchCmd =_appLaunchCmd;
    }
}
