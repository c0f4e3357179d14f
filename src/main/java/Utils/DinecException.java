package Utils;

/**
 * A checked exception that can also carry an optional link string, set by the message-and-link
 * constructor or by setLink.
 */
public class DinecException extends Exception
{
	private String link;
	public DinecException(Throwable cause)
	{
		super(cause);
	}

	public DinecException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public DinecException(String message)
	{
		super(message);
	}
        
        public DinecException(String message,String link)
	{
		super(message);
                this.setLink(link);
	}        


    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
        
        
}
