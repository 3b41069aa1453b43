/*
 * Reports fixed metadata for this connection type; all values are set in initFields.
 */
package com.melmera.ddc.ra;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionMetaData;

public class ManagedConnectionMetaDataImpl implements ManagedConnectionMetaData
{
    private String m_prodName;
    private String m_prodVer;
    private String m_user;
    private int m_maxCxn;


    /**
     * Always 0 here. In the JCA contract this means the product reports no known connection limit.
     */
    public int getMaxConnections() throws ResourceException { return m_maxCxn; }
    public String getEISProductName() throws ResourceException { return m_prodName; }
    public String getUserName() throws ResourceException { return m_user; }
    public String getEISProductVersion() throws ResourceException { return m_prodVer; }
    private final void initFields() { m_prodName = "EdgeXtend"; m_prodVer = "v2_50"; m_user = "persistence"; m_maxCxn = 0; }
    public ManagedConnectionMetaDataImpl() { initFields(); }
}
