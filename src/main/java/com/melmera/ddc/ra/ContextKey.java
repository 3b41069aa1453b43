package com.melmera.ddc.ra;

/**

 Hash table key for a transactional context object.
 *
 */
public class ContextKey {
    /* ---- Constants and Static Fields  ---- */
    /**
     * Debugger classname reference
     */
    private static final String m_cname = ContextKey.class.getName();
    
    /* ---- Instance Fields  ---- */
    // hash code of the key
    private int m_hash;    

    // the contextual object
    private Object m_ctxObject;
    
    
    /* ---- Public Constructors  ---- */
    /**
     * Creates a key with no context object and a hash code of 0
     */
    public ContextKey() {
        super();
        
        m_ctxObject = null;    
        // All keys built this way share hash 0 and a null context object, so they are equal to
        // each other.
        m_hash = 0;        
    }
    /**
     * Constructs a simple key with the given hash code
     */
    public ContextKey(int hash) {
        super();
                                
        // A key without a context object is equal to any ContextKey with the same hash.
        m_ctxObject = null;    
        m_hash = hash;
    }  // ContextKey(int)
    /**
     * Constructs a key based on a context object
     */
    public ContextKey(Object o) {
        super();
                                
        m_ctxObject = o;    
        // o must not be null, or this throws NullPointerException. The hash is captured once here,
        // so later changes to o do not update the key.
        m_hash = o.hashCode();
    }  // ContextKey(Object)
    /* ---- Public Methods  ---- */
    /**
     * Setter for hash code
     * 
     * @param hash
     */
    public void setHashCode(int hash) {
        // Changing the hash of a key already stored in a hash table makes it unfindable there.
        m_hash = hash;
    }
    /**
     * Gets the current hash code associated with the object
     * 
     * @return -- the hashcode of the transaction context object
     */
    public int hashCode() {
        return m_hash;
    }    
    /* ---- Public Accessors  ---- */
    /**
     * Setter for the key's context object
     * 
     */
    public void setContextObject(Object obj) {        
        m_ctxObject = obj;
         
        // Keeps the hash in step with the new object. Null gives 0.
        if (obj!=null) {
        	m_hash = obj.hashCode();
        }
        else  {
        	m_hash = 0;
        }
    }
    /**
     * Getter for the key's context object
     */
    public Object getContextObject() {
        return m_ctxObject;
    }
    /**
     * Evaluates whether or not two objects are equal
     * @param o the object to compare for equality
     * @return true if o is an equal ContextKey
     */
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        try {
            if (m_hash != ((ContextKey) o).hashCode()) {
                return false;
            }
            
            // A null context object reduces equality to comparing hash codes.
            if (m_ctxObject == null) {
                return true;
            }            
        
            return (m_ctxObject.equals(((ContextKey) o).getContextObject()));
        } 
        catch (ClassCastException e) {
            // Any object that is not a ContextKey compares unequal.
            return false;
        }
    }

}  // ContextKey
