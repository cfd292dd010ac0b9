package neo.util;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Category;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Appender as List.<br>
 *
 * <p>
 * Keeps the formatted log messages of a category in a list, between a prefix
 * entry and a suffix entry. {@link #doStartService()} must be called to
 * register the appender.
 * 
 * <p>
 * <strong>Note:</strong> <code>ListAppender</code> only stores log messages in 
 * memory, so a JVM restart will flush the log book messages...
 */
public class ListAppender extends AppenderSkeleton {

	/** The List that holds the messages */
	private List list;

	/** the maximum number of entries that this <tt>ListAppender</tt> can have */
	private int max;

	/** The name of the category this appender is added to */
	private String category;

	/** first entry of the list */
	private String prefix;

	/** the format pattern of log messages */
	private String pattern;

	/** last entry of the list */
	private String sufix;

	public ListAppender(){
	  super();
	  list = new LinkedList();
	  
    // Defaults
    max = 100;
    prefix = "";
    pattern = "%d{dd.MMM yyyy HH:mm:ss} %5p (%F:%L) - %m%n"; 
    sufix = "";
	}

	/**
	 * Initiate this component - add the <tt>Appender</tt> to {@link #category},
	 * set the layout from the pattern and add the prefix and suffix entries.
	 */
	public void doStartService(){
		// category must be set before this is called.
		Category.getInstance(category).addAppender(this);
      
    setLayout(new PatternLayout(pattern));
    
    // The list always reads prefix, newest message, ..., oldest message, suffix.
    list.add(0, prefix);
    list.add(1, sufix);
	}
	
	public void close(){}

	/** Always returns <code>true</code> */
	public boolean requiresLayout(){return true;}

	/**
	 * Inserts the formatted event right after the prefix entry. When the list is
	 * full, the oldest message (the one just before the suffix) is dropped.
	 */
	public void append( LoggingEvent le ){
    // max counts the prefix and suffix too, so at most max - 2 messages are kept. Index max - 2 is
    // the oldest message, just before the suffix; max must be at least 3.
    if( list.size() >= max ) list.remove(max - 2);
    list.add(1, getLayout().format(le) );
  }

	public List getLog(){return list;}

  /** 
   * The category that {@link #doStartService()} adds this appender to.
   */
	public void setCategory( String newCategory ){category = newCategory;}
  
  /** the maximum number of entries to keep in the list */
  public void setMax(String newMax){max = Integer.parseInt(newMax);}
  
  public void setPattern(String newPattern){pattern = newPattern;}
  
  public void setPrefix(String newPrefix){prefix = newPrefix;}
  
  public void setSufix(String newSufix){sufix = newSufix;}
  
  /**
   * Restores the prefix and suffix pair using their current values, so later setPrefix and
   * setSufix calls do take effect here.
   */
  public void clear(){
    getLog().clear();
    getLog().add(0, prefix);
    getLog().add(1, sufix);
  }
  
}
