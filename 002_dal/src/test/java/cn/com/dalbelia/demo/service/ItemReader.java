/*
 * Reports the transaction state at the moment its methods run; the get prefix puts them under the
 * rule for get* methods that DalTest checks.
 */
package cn.com.dalbelia.demo.service;

import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service
public class ItemReader {

    public boolean getInTransaction() {
        // DalTest expects false here yet true from getReadOnly: the read-only flag can be set for
        // a method that runs without an actual transaction.
        return TransactionSynchronizationManager.isActualTransactionActive();
    }

    public boolean getReadOnly() {
        return TransactionSynchronizationManager.isCurrentTransactionReadOnly();
    }
}
