/*
 * Tests PDOImpl through Item: the transaction machinery and the connection factory are set up
 * once, stored writes a value outside any transaction, and HostedExample.readOutside checks from
 * another thread what has been written. Each test uses its own key, covering immediate stores,
 * stores deferred to commit, rollback, write timing 4, lock on read, an invalidated object and
 * clearing policy checks.
 */
package com.melmera.ddc.pdo;

import static com.melmera.example.HostedExample.readOutside;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.melmera.ddc.ClearingPolicy;
import com.melmera.ddc.ra.AbsLocalTransactionImpl;
import com.melmera.ddc.ra.ConnectionFactory;
import com.melmera.ddc.ra.ConnectionInfo;
import com.melmera.ddc.ra.ManagedConnectionFactoryImpl;
import com.melmera.example.Item;

import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.connector.ConnectionPool;
import weblogic.transaction.Transaction;
import weblogic.transaction.TxHelper;

public class PDOImplTest {
    private static ConnectionFactory m_factory;

    @BeforeClass
    public static void deploy() throws Exception {
        // Initializes the transaction machinery before the factory is created, as the services'
        // start does.
        AbsLocalTransactionImpl.initialize();
        // Creating the factory hands it to ConnectionFactoryHolder, where the PDO layer gets its
        // connections; m_factory is kept for getConnectionWithInfo.
        m_factory = (ConnectionFactory) new ManagedConnectionFactoryImpl().createConnectionFactory(new ConnectionPool());
    }

    private static Item stored(String key, String text) throws PDOException {
        Item item = new Item(key);
        item.setText(text);
        item.store();
        return item;
    }

    @Test
    public void outsideATransactionChangesAreStoredAtOnce() throws Exception {
        Item item = stored("plain", "one");
        assertEquals("one", readOutside("plain"));
        assertFalse(item.isLocked());
        item.remove();
        // Once removed, load fails with "Unable to read object"; two causes down, the message
        // names the key.
        PDOException e = assertThrows(PDOException.class, item::load);
        assertEquals("Unable to read object", e.getMessage());
        assertTrue(e.getCause().getCause().getMessage().contains("plain"));
        // lock also fails once the object is gone.
        assertThrows(PDOException.class, item::lock);
    }

    @Test
    public void changesInATransactionAreStoredAtCommitOnly() throws Exception {
        stored("timed", "old");
        Transaction tx = TxHelper.begin();
        Item item = new Item("timed");
        item.load();
        item.setText("new");
        item.store();
        assertEquals("old", readOutside("timed"));
        tx.commit();
        assertEquals("new", readOutside("timed"));

        // The removal and the new store both happen in the transaction, so the rollback leaves the
        // committed "new".
        tx = TxHelper.begin();
        item.remove();
        stored("timed", "dropped");
        tx.rollback();
        assertEquals("new", readOutside("timed"));
    }

    @Test
    public void writeNeverDropsTheChanges() throws Exception {
        stored("never", "kept");
        Transaction tx = TxHelper.begin();
        // Write timing 4 discards the transaction's changes: neither the store of "lost" nor the
        // remove reaches storage, and "kept" survives the commit.
        m_factory.getConnectionWithInfo(new ConnectionInfo(4, false));
        stored("never", "lost").remove();
        tx.commit();
        assertEquals("kept", readOutside("never"));
    }

    @Test
    public void lockOnReadLocksUntilTheTransactionEnds() throws Exception {
        stored("locked", "v");
        Transaction tx = TxHelper.begin();
        // Lock on read makes load take the lock, which holds until the transaction ends.
        m_factory.getConnectionWithInfo(new ConnectionInfo(2, true));
        Item item = new Item("locked");
        item.load();
        assertTrue(item.isLocked());

        Exception[] failure = new Exception[1];
        // The second thread runs its own transaction; its lock attempt fails with a PDOException
        // whose cause reports the conflict, and its rollback ends that transaction. A rollback
        // failure would overwrite the lock failure in the array.
        Thread other = new Thread(() -> {
            Transaction otherTx = TxHelper.begin();
            try {
                new Item("locked").lock();
            } catch (Exception e) {
                failure[0] = e;
            }
            try {
                otherTx.rollback();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        other.start();
        other.join();
        assertTrue(failure[0] instanceof PDOException);
        assertTrue(failure[0].getCause().getMessage().contains("locked by another transaction"));

        // Commit releases the lock taken at load.
        tx.commit();
        assertFalse(item.isLocked());
    }

    @Test
    public void droppedObjectIsNoLongerValid() {
        Item item = new Item("dropped");
        // A null native object makes every operation, isLocked included, throw; the message is on
        // the cause when there is one, otherwise on the exception itself.
        item.setPObject(null);
        for (PDOOperation op : new PDOOperation[] {item::load, item::store, item::lock, item::isLocked, item::remove}) {
            PDOException e = assertThrows(PDOException.class, op::run);
            assertEquals("Object is no longer valid", ((e.getCause() != null) ? e.getCause() : e).getMessage());
        }
    }

    /**
     * Runnable cannot throw the checked PDOException, so method references to the operations need
     * this interface.
     */
    interface PDOOperation {
        void run() throws PDOException;
    }

    @Test
    public void invalidClearingPolicyIsRefused() throws Exception {
        Item item = new Item("policy");
        // 7 lies outside the valid policies 0 to 3, and the refusal message includes the number.
        PDOException e = assertThrows(PDOException.class, () -> item.setClearingPolicy(7));
        assertTrue(e.getMessage(), e.getMessage().contains("7"));
        item.setClearingPolicy(ClearingPolicy.AT_COMMIT);
        assertEquals(ClearingPolicy.AT_COMMIT, item.getClearingPolicy());
    }
}
