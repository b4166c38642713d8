/*
 * Service whose methods exercise the transaction rules applied by method name. saveThenFail
 * inserts a row and then throws a checked exception, so the test can check the rollback.
 * updateAndRead reports its own transaction state and that seen by the ItemReader methods it calls
 * through the injected bean.
 */
package cn.com.dalbelia.demo.service;

import cn.com.dalbelia.demo.mapper.Item;
import cn.com.dalbelia.demo.mapper.ItemMapper;

import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service
public class ItemService {
    private final ItemMapper itemMapper;
    private final ItemReader itemReader;

    public ItemService(ItemMapper itemMapper, ItemReader itemReader) {
        this.itemMapper = itemMapper;
        this.itemReader = itemReader;
    }

    public void saveThenFail(String name) throws Exception {
        Item item = new Item();
        item.setName(name);
        itemMapper.insert(item);
        // A checked exception; DalTest expects the insert above to be rolled back anyway.
        throw new Exception("checked");
    }

    /** Returns whether the caller ran in a transaction and whether a get* method called from it did. */
    public boolean[] updateAndRead() {
        return new boolean[]{TransactionSynchronizationManager.isActualTransactionActive(), itemReader.getInTransaction(),
                itemReader.getReadOnly()};
    }
}
