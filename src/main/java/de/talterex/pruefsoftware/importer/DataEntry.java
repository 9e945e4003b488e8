package de.talterex.pruefsoftware.importer;

/**
 * One data entry read from an entry or entryWithSig element. The String constants are the XML
 * element and attribute names.
 */
public class DataEntry {
	// Tags
    public static final String ENTRY = "entry"; 					// an entry element without signature (<entry stake="" sqn="" date="" hash=""/>)
    public static final String ENTRYWITHSIG = "entryWithSig";			// an entry element with signature 	  (<entryWithSig stake="" sqn="" date="" hash="" sig=""/>)
    public static final String STAKE = "stake"; 					// the stake (balance) that is staked
    public static final String SQN = "sqn"; 						// The sqn (sequence number) ensures that no two entries with the same content produce the same hash value.
    public static final String DATE = "date"; 						// The date of the entry
    public static final String HASH = "hash"; 						// The hash over the current entry (BASE64 encoded)
    public static final String SIG = "sig"; 						// The signature over the current entry (hash and all values in there) (BASE64 encoded)
    public static final String VALIDITY = "validity"; 				// A string that stores the validity of the data-entry (valid or invalid)
    
    // The values to store for each data entry
    private String stake;
    /**
     * Boxed Long so that an entry read without a number can stay null.
     */
    private Long sqn;
    private String date;
    private String hash;
    /**
     * Set from the sig attribute; null for plain entry elements.
     */
    private String signature;
    /**
     * Set separately from parsing; the XML attributes never fill it.
     */
    private int headerNumber;
    /**
     * Holds a text such as valid or invalid. The importer does not set it.
     */
    private String validity;
    
	public String getStake() {
		return stake;
	}
	public void setStake(String stake) {
		this.stake = stake;
	}
	public Long getSqn() {
		return sqn;
	}
	public void setSqn(Long sqn) {
		this.sqn = sqn;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getHash() {
		return hash;
	}
	public void setHash(String hash) {
		this.hash = hash;
	}
	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	public int getHeaderNumber() {
		return headerNumber;
	}
	public void setHeaderNumber(int headerNumber) {
		this.headerNumber = headerNumber;
	}
	public String getValidity() {
		return validity;
	}
	public void setValidity(String validity) {
		this.validity = validity;
	}
}
