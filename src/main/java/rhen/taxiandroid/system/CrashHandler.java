/*
 * Logs any uncaught exception and flushes the log appender's output so the entry is written before
 * the process ends. It then hands the exception on to the handler that was the default when this
 * object was built.
 */
package rhen.taxiandroid.system;

import rhen.taxiandroid.system.log.LimeLogConfigurator;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    
    private static CrashHandler instance;
    private org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(getClass());
        
    private Thread.UncaughtExceptionHandler defaultHandler;
    
    public void uncaughtException(Thread t, Throwable e) {
        log.error("UncaughtException ", e);
        LimeLogConfigurator.Companion.getInstance().getAppender().getOutput().flush();
        defaultHandler.uncaughtException(t, e);       
    }
    
    public CrashHandler()
    {
      // Captures whichever handler is the default at this moment; uncaughtException forwards every
      // exception to it.
      defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
    
    public static void install()
    {
      instance = new CrashHandler();
    }
    
    public static CrashHandler getInstance()
    {
      return instance;
    }
}
