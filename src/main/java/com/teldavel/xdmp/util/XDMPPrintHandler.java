package com.teldavel.xdmp.util;

import java.io.PrintWriter;
import java.util.logging.ErrorManager;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * Handler that writes formatted records to a PrintWriter. It keeps its own level, formatter,
 * filter, encoding and error manager in place of the base Handler's state.
 */
public class XDMPPrintHandler extends Handler {
    /**
     * Loading this class creates and configures the "com.teldavel.xdmp" logger.
     */
    private static XDMPLogger log = XDMPLogger.getXDMPLogger("com.teldavel.xdmp");
    private java.io.PrintWriter pw = null;
    
    Level level = java.util.logging.Level.INFO;
    String encoding = null;
    java.util.logging.Formatter formatter = null;
    java.util.logging.Filter filter = null;
    java.util.logging.ErrorManager errormgr = null;

    /**
     * Leaves pw null, so publish and flush do nothing; the level stays INFO.
     */
    public XDMPPrintHandler() {
        super();
    }
    
    public XDMPPrintHandler(PrintWriter outPW) {
        super();
        pw = outPW;
        
        // This code attempts to obey the level and formatter set in the global 
        // logging properties.
        LogManager lmgr = LogManager.getLogManager();
        String lvlName = lmgr.getProperty("com.teldavel.xdmp.util.XDMPPrintHandler.level");
        String formatterName = lmgr.getProperty("com.teldavel.xdmp.util.XDMPPrintHandler.formatter");
        
        try {
            // Without a level property the default here is SEVERE, not the field's INFO.
            if (lvlName != null) 
            	this.level = Level.parse(lvlName);
            else 
            	this.level = Level.SEVERE;
            if (formatterName != null) 
            	this.formatter = (Formatter)Class.forName(formatterName).newInstance();
            else 
            	this.formatter = (Formatter)Class.forName("java.util.logging.SimpleFormatter").newInstance();
        } catch (Exception e) {
            System.err.println("XDMPPrintHandler: cannot use the logging properties: " + e);
            pw = null;   // force the handler to short-circuit publish calls
            this.formatter = null;
        }

    }

    public void close() {
        if (pw != null) {
            pw.close();
            // Cleared so later close, flush and publish calls do nothing.
            pw = null;
        }
    }

    public void flush() {
        if (pw != null)
            pw.flush();
    }
    
    public String getEncoding() {
        return encoding;
    }
    
    public ErrorManager getErrorManager() {
        return errormgr;
   }
    
    public Filter getFilter() {
        return filter;
    }
    
    public Formatter getFormatter() {
        return formatter;
    }
    
    public Level getLevel() {
        return level;
    }
    
    /**
     * The level is compared, then the filter, if any, is asked. With WARNING set, an INFO record
     * is refused and a SEVERE one accepted. A null level refuses everything.
     */
    public boolean isLoggable(LogRecord record) {
        if (level != null && record != null && record.getLevel().intValue() >= level.intValue()
            && (filter == null || filter.isLoggable(record)))
            return true;
        else
            return false;
    }
    
    /**
     * Writes each record that isLoggable accepts. Each line is flushed so output appears at once.
     */
    public void publish(LogRecord record) {
        if (formatter != null && isLoggable(record) && pw != null) {
            String fmt = formatter.format(record);
            pw.println(fmt);
            pw.flush();
        }
    }
    
    protected void reportError(String msg, Exception e, int code) {
        // Without an error manager, reported errors are dropped.
        if (errormgr != null)
            errormgr.error(msg, e, code);
    }
    
    public void setEncoding(String enc) {
        encoding = enc;
    }
    
    public void setErrorManager(ErrorManager emgr) {
        errormgr = emgr;
    }
    
    public void setFilter(Filter fltr) {
        filter = fltr;
    }
    
    public void setFormatter(Formatter fmtr) {
        formatter = fmtr;
    }
    
    public void setLevel(Level lvl) {
        level = lvl;
    }
}
