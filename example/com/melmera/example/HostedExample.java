/*
 * Deploys the adapter's connection factory over a ConnectionPool, binds a local MBeanHome and runs
 * WLSServerStartup with the configuration file, persistence home and class list. It then drives
 * one Item through several steps: a store outside any transaction, a committed transaction, a
 * rolled back one, a transaction whose connection asks for write timing 1 with lock on read, and
 * finally a removal. After each step readOutside reads the same key on a separate thread, so each
 * printed line shows what is visible outside the running transaction.
 */
package com.melmera.example;

import com.melmera.ddc.bootstrap.weblogic.WLSServerStartup;
import com.melmera.ddc.ra.ConnectionFactory;
import com.melmera.ddc.ra.ConnectionInfo;
import com.melmera.ddc.ra.ManagedConnectionFactoryImpl;

import java.util.Hashtable;

import javax.naming.InitialContext;

import weblogic.common.T3ServicesDef;
import weblogic.connector.ConnectionPool;
import weblogic.management.MBeanHome;
import weblogic.transaction.Transaction;
import weblogic.transaction.TxHelper;

/**
 * Starts the adapter as the WebLogic stand-in would, then uses it as an application.
 * Arguments: serverName configFile persistenceHome serverClasses key first second third
 */
public class HostedExample {
    public static void main(String[] args) throws Exception {
        // Arguments are read by position, so fewer than five fail here and fewer than eight fail
        // at the later args[7] uses.
        String key = args[4];

        // the host: deploy the adapter over the container's connection manager
        ConnectionFactory factory = (ConnectionFactory)
            new ManagedConnectionFactoryImpl().createConnectionFactory(new ConnectionPool());

        // the host: bind the local MBean home and run the startup class
        new InitialContext().rebind("weblogic.management.home.localhome", new MBeanHome(args[0]));
        WLSServerStartup startup = new WLSServerStartup();
        startup.setServices(new T3ServicesDef() { });
        // Startup takes the configuration file, persistence home and persistent class names from
        // these three keys; the tests expect its returned text to be "ok" on success.
        Hashtable props = new Hashtable();
        props.put("configFile", args[1]);
        props.put("persistenceHome", args[2]);
        props.put("serverClasses", args[3]);
        System.out.println("startup: " + startup.startup("DDCStartup", props));

        // the application
        Item item = new Item(key);
        item.setText(args[5]);
        item.store();
        System.out.println("stored outside a transaction: " + readOutside(key));

        // Inside the transaction the store is not yet visible to readOutside, as the line printed
        // before commit shows; commit publishes it.
        Transaction tx = TxHelper.begin();
        item.load();
        item.lock();
        System.out.println("in a transaction: loaded " + item.getText() + ", locked " + item.isLocked());
        item.setText(args[6]);
        item.store();
        System.out.println("stored " + args[6] + ", seen outside before commit: " + readOutside(key));
        tx.commit();
        System.out.println("after commit: " + readOutside(key) + ", locked " + item.isLocked());

        // The change to args[7] is rolled back, so the line printed afterwards shows the text
        // committed above.
        tx = TxHelper.begin();
        item.setText(args[7]);
        item.store();
        tx.rollback();
        System.out.println("after a rolled back change to " + args[7] + ": " + readOutside(key));

        tx = TxHelper.begin();
        // The returned connection is not used; the call only sets write timing 1 and lock on read
        // for this transaction, so the following load leaves the item locked.
        factory.getConnectionWithInfo(new ConnectionInfo(1, true));
        item.load();
        System.out.println("write at once, lock on read: locked " + item.isLocked());
        item.setText(args[7]);
        item.store();
        System.out.println("stored " + args[7] + ", seen outside before commit: " + readOutside(key));
        tx.commit();

        item.remove();
        System.out.println("removed " + key);
        try {
            item.load();
        } catch (Exception e) {
            // Walks the cause chain to its innermost exception, which names the missing key.
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            System.out.println("load after removal: " + e + ", caused by " + cause);
        }
    }

    /** Loads the item on another thread, outside any transaction; throws what the load threw. */
    public static String readOutside(String key) throws Exception {
        Item item = new Item(key);
        Exception[] failure = new Exception[1];
        Thread reader = new Thread(() -> {
            try {
                item.load();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        reader.start();
        reader.join();
        if (failure[0] != null) {
            throw failure[0];
        }
        return item.getText();
    }
}
