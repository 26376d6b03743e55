/*
 * Wraps a java.util.logging Logger for each name and keeps the wrappers in a static registry, so
 * each name is built and configured once. Construction reads the properties file named by the
 * first non-null of the xdmp.logger.config, xdmp.logger.configuration or xdmp.logger.properties
 * system properties, then sets the logger level and builds handlers from it. Without a file name
 * it falls back to a console handler at SEVERE. Each wrapper tracks currentLevel, the lowest level
 * configured so far, and its log methods drop less severe messages before reaching the logger.
 * Records carry the class and method of the first stack frame outside this class.
 */
package com.teldavel.xdmp.util;

import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class XDMPLogger {
    /**
     * Cached level numbers for the gating checks. A larger number is more severe: FINEST is 300,
     * INFO 800, SEVERE 1000, and OFF is the largest int.
     */
    private static final int allValue = Level.ALL.intValue();
    private static final int configValue = Level.CONFIG.intValue();
    private static final int fineValue = Level.FINE.intValue();
    private static final int finerValue = Level.FINER.intValue();
    private static final int finestValue = Level.FINEST.intValue();
    private static final int infoValue = Level.INFO.intValue();
    private static final int offValue = Level.OFF.intValue();
    private static final int severeValue = Level.SEVERE.intValue();
    private static final int warningValue = Level.WARNING.intValue();

    /**
     * Registry of wrappers by logger name. Entries are added by the constructors and never
     * removed, so getXDMPLogger returns the same configured wrapper for a name on every call.
     */
    private static Hashtable loggers = new Hashtable();
    
    // determine what's the level where we need to redirect everything
    private int currentLevel = XDMPLogger.offValue;
    /**
     * Replaced by setXDMPLogger, so the wrapper logs to whichever Logger it holds at call time.
     */
    public Logger lg = null;
    
    XDMPLogger(String name) {
        lg = Logger.getLogger(name, null);
        // Because the constructor registers itself, constructing directly with a name already in
        // use replaces the earlier wrapper in the registry.
        loggers.put(name, this);
        configureLogger(name);
    }
    
    XDMPLogger(String name, String resourceBundleName) {
        lg = Logger.getLogger(name, resourceBundleName);
        loggers.put(name, this);
        configureLogger(name);
    }
    
    /**
     * Synchronized so that two threads asking for the same new name do not both build and
     * configure a wrapper for it.
     */
    public static synchronized XDMPLogger getXDMPLogger(String name) {
        XDMPLogger xdmpl = (XDMPLogger)loggers.get(name);
        if (xdmpl == null)
            xdmpl = new XDMPLogger(name);
        return xdmpl;
    }

    public static synchronized XDMPLogger getXDMPLogger(String name, String resourceBundleName) {
        XDMPLogger xdmpl = (XDMPLogger)loggers.get(name);
        if (xdmpl == null)
            xdmpl = new XDMPLogger(name, resourceBundleName);
        
        return xdmpl;
    }

    /**
     * Rebinds the "com.teldavel.xdmp" wrapper to the given Logger. A new wrapper is first
     * configured against its own logger before the swap. The level is copied only when the given
     * logger has one set.
     */
    public static void setXDMPLogger(Logger logger) {
        if (logger == null) return;
        String name = "com.teldavel.xdmp";
        XDMPLogger xdmpl = (XDMPLogger)loggers.get(name);
        if (xdmpl == null)
            xdmpl = new XDMPLogger(name);

        // Only the Logger is swapped. Handlers that configureLogger added stay on the old logger,
        // and currentLevel keeps its earlier value unless the copied level is lower.
        xdmpl.setLogger(logger);
        if (logger.getLevel() != null)
            xdmpl.setLevel(logger.getLevel());
    }

    private void configureLogger(String loggerName) {
    	String xdmpLogConfigFileName = 
    		System.getProperty("xdmp.logger.config");
        if (xdmpLogConfigFileName == null)
            xdmpLogConfigFileName = 
        		System.getProperty("xdmp.logger.configuration");
        if (xdmpLogConfigFileName == null)
            xdmpLogConfigFileName = 
        		System.getProperty("xdmp.logger.properties");
    	
    	// Records go only to the handlers added here, not also to the parent loggers' handlers.
    	lg.setUseParentHandlers(false);
    	if ((xdmpLogConfigFileName != null) && (!xdmpLogConfigFileName.equals(""))) {

            try {
                Properties props = new Properties();
                FileInputStream in = new FileInputStream(xdmpLogConfigFileName);
                props.load(in);
                in.close();

                // process log level
                String levelStr = props.getProperty(loggerName + ".level");
                // The key is the logger name plus .level. For example,
                // com.teldavel.xdmp.level=FINE sets the logger to FINE and lowers currentLevel to
                // 500 if it was higher.
                if (levelStr != null && levelStr.length() > 0) {
                    Logger xdmpLog = Logger.getLogger(loggerName);
                    Level level = Level.parse(levelStr.trim());
                    xdmpLog.setLevel(level);
                    currentLevel = (level.intValue() < currentLevel ? level.intValue() : currentLevel);
                }
                
                // process handlers
                String handlerName = props.getProperty(loggerName + ".handlers");
                // Handler class names may be separated by commas, spaces, semicolons, colons, tabs
                // or line breaks. A missing .handlers property yields null, so the tokenizer
                // throws and the catch below ends the process.
                StringTokenizer tokens = new StringTokenizer(handlerName, ", \n\t\r;:");
                while (tokens.hasMoreTokens()) {
                    handlerName = tokens.nextToken();
                    if (handlerName == null || handlerName.length() < 1) continue;
                    
                    // get the class for handlerName
                    Class hcls = Class.forName(handlerName);
                    Object htmp = null;
                    Handler h = null;
                    // Only FileHandler and ConsoleHandler get dedicated settings. Every listed
                    // name, including these two, must load as a class, or the process exits.
                    if (handlerName.equals("java.util.logging.FileHandler")) {
                        int n = 0;
                        // Defaults used when the file omits a FileHandler setting: %t is
                        // FileHandler's token for the temporary directory, the limit is bytes per
                        // file, and the handler uses one file and appends.
                        String pattern = "%t/MarkXDBC.log";
                        Integer limit = new Integer(10000000);
                        Integer count = new Integer(1);
                        Boolean append = new Boolean(true);
                        
                        String tmp = props.getProperty("java.util.logging.FileHandler.pattern");
                        if (tmp != null && tmp.length() > 0) {
                            n++;
                            pattern = tmp.trim();
                        }
                        
                        tmp = props.getProperty("java.util.logging.FileHandler.limit");
                        if (tmp != null && tmp.length() > 0) {
                            n++;
                            limit = new Integer(tmp.trim());
                        }
                        
                        tmp = props.getProperty("java.util.logging.FileHandler.count");
                        if (tmp != null && tmp.length() > 0) {
                            n++;
                            count = new Integer(tmp.trim());
                        }

                        tmp = props.getProperty("java.util.logging.FileHandler.append");
                        if (tmp != null && tmp.length() > 0) {
                            n++;
                            append = new Boolean(tmp.trim());
                        }
                        
                        Constructor[] cons = hcls.getConstructors(); 
                        Object[] initargs = new Object[4];
                        Constructor cn = null;
                        // Takes the first public constructor with four parameters, and passes
                        // pattern, limit, count and append in that order.
                        for (int i = 0; i < cons.length; i++) {
                            cn = cons[i];
                            if (cn.getParameterTypes().length == 4) break;
                        }
                        initargs[0] = pattern;
                        initargs[1] = limit;
                        initargs[2] = count;
                        initargs[3] = append;
                        // Construct a new FileHandler!
                        h = (Handler)cn.newInstance(initargs);

                        tmp = props.getProperty("java.util.logging.FileHandler.formatter");
                        if (tmp != null && tmp.length() > 0)
                            h.setFormatter((Formatter)Class.forName(tmp.trim()).newInstance());
                        
                        tmp = props.getProperty("java.util.logging.FileHandler.level");
                        // Handler levels lower currentLevel the same way. With a FINEST file
                        // handler, debug3 reaches the logger, which still applies its own level.
                        if (tmp != null && tmp.length() > 0) {
                            Level level = Level.parse(tmp.trim());
                            h.setLevel(level);
                            currentLevel = (level.intValue() < currentLevel ? level.intValue() : currentLevel);
                        }
                    } else if (handlerName.equals("java.util.logging.ConsoleHandler")) {
                        // Built with the no-argument constructor; only the formatter and level are
                        // read from the file.
                        h = (Handler)hcls.newInstance();
                        String tmp = props.getProperty("java.util.logging.ConsoleHandler.formatter");
                        if (tmp != null && tmp.length() > 0)
                            h.setFormatter((Formatter)Class.forName(tmp.trim()).newInstance());

                        tmp = props.getProperty("java.util.logging.ConsoleHandler.level");
                        if (tmp != null && tmp.length() > 0) {
                            Level level = Level.parse(tmp.trim());
                            h.setLevel(level);
                            currentLevel = (level.intValue() < currentLevel ? level.intValue() : currentLevel);
                        }
                    } else {

                        // for a generic handler find and use matching settable properties. 
                        h = (Handler)hcls.newInstance();
                        // Other handlers are configured by reflection. For handler class X, a
                        // property X.encoding=UTF-8 finds the public method named setEncoding and
                        // calls it with new String("UTF-8"). The setter's first parameter type
                        // needs a public String constructor; a primitive type throws, and the
                        // process exits.
                        Method ms[] = hcls.getMethods();
                        Enumeration propertyNames = props.propertyNames();
						while (propertyNames.hasMoreElements()) {
							String name = (String) propertyNames.nextElement();

							// skip the formatter and level properties - they will be processed later
							if (name.equals(handlerName + ".formatter") || name.equals(handlerName + ".level"))
								continue;

							if (name.startsWith(handlerName)) {
								String s = name.substring(handlerName.length() + 1);
								s = "set" + Character.toUpperCase(s.charAt(0)) + s.substring(1);
								String value = props.getProperty(name);
								for (int j = 0; j < ms.length; j++) {
									if (s.equals(ms[j].getName())) {
										Class pcls = ms[j].getParameterTypes()[0];
										Constructor con = pcls.getConstructor(new Class[] { String.class });
										ms[j].invoke(h, new Object[] { con.newInstance(new Object[] { value })});
										break;
									}
								}
							}
						}
                        String tmp = props.getProperty(handlerName + ".formatter");
                        if (tmp != null && tmp.length() > 0)
                            h.setFormatter((Formatter)Class.forName(tmp.trim()).newInstance());

                        tmp = props.getProperty(handlerName + ".level");
                        if (tmp != null && tmp.length() > 0) {
                            Level level = Level.parse(tmp.trim());
                            h.setLevel(level);
                            currentLevel = (level.intValue() < currentLevel ? level.intValue() : currentLevel);
                        }
                    }
                    if (h != null)
                        lg.addHandler(h);
                } 
            } catch (Exception e) {
                // Any failure while reading the file or building a handler ends the JVM with
                // status -1, so no partly configured wrapper is returned.
                System.err.println("FATAL ERROR.  Could not read logging properties file");
                e.printStackTrace(System.err);
                System.exit(-1);
            }
        } else {
            // we could not find a properties file.  Use a console handler
            // (System.err) as the output so we have something going on.
  
            try {
                // With no file name, output goes to standard error. setLevel(SEVERE) sets
                // currentLevel to 1000, so only error and fatal pass the gate.
                ConsoleHandler h = new ConsoleHandler();
                h.setFormatter(new SimpleFormatter());
                lg.addHandler(h);
                this.setLevel(Level.SEVERE);
            } catch (Exception e) {
                System.err.println("FATAL ERROR.  Could not set default logging properties");
                e.printStackTrace(System.err);
                System.exit(-1);
            }
        }
        
    }
    
    private void setLogger(Logger l) {
        this.lg = l;
    }
    
    /**
     * Applies the level to the logger and to every handler it holds, replacing handler levels read
     * from the file.
     */
    public synchronized void setLevel(Level level) {
        lg.setLevel(level);
        Handler[] hlist = lg.getHandlers();
        for (int i = 0; i < hlist.length; i++)
            hlist[i].setLevel(level);
        // currentLevel only falls. After FINE (500), setLevel(WARNING) keeps 500, so debug still
        // reaches logWithCaller, and the logger's WARNING level drops the record there.
        currentLevel = (level.intValue() < currentLevel ? level.intValue() : currentLevel);
    }
    
    public Level getLevel() {
        return lg.getLevel();
    }

    /**
     * FINE's 500 passes when currentLevel is 500 or lower. At INFO (800) the call returns without
     * logging.
     */
    public void debug(String lm) {
        if (XDMPLogger.fineValue >= currentLevel && currentLevel != XDMPLogger.offValue)
            logWithCaller(Level.FINE, lm);
    }
    
    public void debug2(String lm) {
        if (XDMPLogger.finerValue >= currentLevel && currentLevel != XDMPLogger.offValue)
            logWithCaller(Level.FINER, lm);
    }

    public void debug3(String lm) {
        if (XDMPLogger.finestValue >= currentLevel && currentLevel != XDMPLogger.offValue)
            logWithCaller(Level.FINEST, lm);
    }

    public void info(String lm) {
        if (XDMPLogger.infoValue >= currentLevel && currentLevel != XDMPLogger.offValue)
            logWithCaller(Level.INFO, lm);
    }

    public void warning(String lm) {
        if (XDMPLogger.warningValue >= currentLevel && currentLevel != XDMPLogger.offValue)
            logWithCaller(Level.WARNING, lm);
    }
    
    public void error(String lm) {
        if (XDMPLogger.severeValue >= currentLevel && currentLevel != XDMPLogger.offValue)
            logWithCaller(Level.SEVERE, lm);
    }

    /**
     * Uses the same level and check as error; there is no separate fatal level.
     */
    public void fatal(String lm) {
        if (XDMPLogger.severeValue >= currentLevel && currentLevel != XDMPLogger.offValue)
            logWithCaller(Level.SEVERE, lm);
    }

    /**
     * new Throwable() captures the current stack without being thrown, and frame 0 is this method.
     */
    private void logWithCaller(Level level, String lm) {
    	StackTraceElement[] callers = new Throwable().getStackTrace();
    	int i = 0;
    	// find the first frame of this class
    	while(i < callers.length && !callers[i].getClassName().equals("com.teldavel.xdmp.util.XDMPLogger")) i++;
    	
    	// skip the logger's own frames and log with the first outside caller
    	while(i < callers.length) {
    		// With frames logWithCaller, info and then Worker.run, the first frame outside this
    		// class is Worker.run, so the record names that class and method instead of this
    		// wrapper.
    		StackTraceElement caller = callers[i];
    		String callerName = caller.getClassName();
    		if (!callerName.equals("com.teldavel.xdmp.util.XDMPLogger")) {
    			lg.logp(level, callerName, caller.getMethodName(), lm);
    			return;
    		}
    		// If every frame belongs to this class, nothing is logged.
    		i++;
    	}
    }
}
