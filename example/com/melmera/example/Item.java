/*
 * A persistent class whose state is one String held in a NativePObject under the key; getText and
 * setText read and write that state. The EntityState accessors always throw PDOException, so
 * callers must go through the text accessors.
 */
package com.melmera.example;

import com.melmera.container.internal.NativePObject;
import com.melmera.ddc.pdo.PDOException;
import com.melmera.ddc.pdo.PDOImpl;
import com.melmera.ddc.state.EntityState;

/**
 * The example's persistent class: a text kept under a key, its state in a NativePObject.
 */
public class Item extends PDOImpl {
    public Item(String key) {
        super(new NativePObject(key));
    }

    public String getText() {
        return (String) m_nativeObj.getState();
    }

    public void setText(String text) {
        m_nativeObj.setState(text);
    }

    public Object getPrimaryKey() {
        return m_nativeObj.getPrimaryKey();
    }

    public EntityState getState(int stateType) throws PDOException {
        throw new PDOException("Item keeps its state as text");
    }

    public void setState(EntityState newState) throws PDOException {
        throw new PDOException("Item keeps its state as text");
    }
}
