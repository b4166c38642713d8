/*
 * Integration tests of the data access module against a real database. They cover paging with its
 * total and with sort columns checked for SQL, filling of audit fields on insert and update, the
 * transaction rules of service methods, the batch helpers over 7000 rows, and sequence keys taken
 * from gl_keygen. Each test starts from an empty dal_item table, and the keygen test also empties
 * dal_key_item and resets its counter row, so results do not depend on earlier runs or test order.
 */
package cn.com.dalbelia.demo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.com.dalbelia.demo.mapper.Item;
import cn.com.dalbelia.demo.mapper.ItemMapper;
import cn.com.dalbelia.demo.mapper.KeyItem;
import cn.com.dalbelia.demo.mapper.KeyItemMapper;
import cn.com.dalbelia.demo.service.ItemService;
import cn.com.dalbelia.pocket.support.core.exception.BusinessException;
import cn.com.dalbelia.pocket.support.dal.batch.BatchExecutor;
import cn.com.dalbelia.pocket.support.dal.batch.BatchPageWorker;
import cn.com.dalbelia.pocket.support.dal.page.PageDTO;
import cn.com.dalbelia.pocket.support.dal.page.PageVO;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Against MariaDB on 127.0.0.1. The application has no @MapperScan: the mappers come from the
 * starter's scanner of cn.com.dalbelia.**.mapper packages.
 */
@SpringBootTest
class DalTest {
    @Autowired
    ItemMapper itemMapper;
    @Autowired
    KeyItemMapper keyItemMapper;
    @Autowired
    ItemService itemService;
    @Autowired
    JdbcTemplate jdbc;

    @BeforeEach
    void clean() {
        // Truncate also resets the auto-increment counter, so rows() produces ids 1, 2, 3 and so
        // on, which the assertions rely on.
        jdbc.execute("truncate table dal_item");
    }

    private void rows(int count) {
        // seq_1_to_N is MariaDB's sequence table of the numbers 1 to N; row seq gets the name 'n'
        // plus seq and a create_time seq seconds in the past, so n1 is the newest and id order
        // matches seq order.
        jdbc.update("insert into dal_item (name, create_time) select concat('n', seq), now() - interval seq second from seq_1_to_" + count);
    }

    @Test
    void pagingGivesThePageAndTotalAndRefusesInjectedOrder() {
        rows(25);
        PageDTO pageDTO = new PageDTO();
        pageDTO.setPage(3);
        // The expected rows n21 to n25 follow from a page size of 10: page 3 starts at offset 20,
        // and only 5 of the 25 rows remain.
        Page<Item> page = itemMapper.selectPage(pageDTO.buildPage(), new QueryWrapper<Item>().orderByAsc("id"));
        assertThat(page.getTotal()).isEqualTo(25);
        assertThat(page.getRecords()).extracting(Item::getName).containsExactly("n21", "n22", "n23", "n24", "n25");

        pageDTO.setPage(1);
        // Sorted by create_time descending, n1 comes first because rows() gives it the most recent
        // time.
        Page<Item> newest = itemMapper.selectPage(pageDTO.buildPage(OrderItem.desc("create_time")), null);
        assertThat(newest.getRecords().get(0).getName()).isEqualTo("n1");
        // update_time contains the keyword update inside a column name and must still be accepted
        // as a sort column.
        assertThat(itemMapper.selectPage(pageDTO.buildPage(OrderItem.asc("update_time")), null).getRecords().get(0).getName()).isNotNull();

        // Each string carries a statement separator, a comment, a subquery or a keyword; buildPage
        // must refuse it with a BusinessException before any query is built.
        for (String column : new String[]{"id;drop table dal_item", "id -- x", "(select 1)", "id union all"}) {
            assertThatThrownBy(() -> pageDTO.buildPage(OrderItem.asc(column))).isInstanceOf(BusinessException.class);
        }
    }

    @Test
    void insertAndUpdateFillOnlyNullFields() {
        Item item = new Item();
        // new Date(0) is a fixed value that no fill would produce, so if the insert fill overwrote
        // it the next assertions would fail.
        Date created = new Date(0);
        item.setCreateTime(created);
        itemMapper.insert(item);
        Item stored = itemMapper.selectById(item.getId());
        assertThat(stored.getCreateTime()).isEqualTo(created);
        // The fields left null were filled on insert: update time set, isDelete false and version
        // 0.
        assertThat(stored.getUpdateTime()).isNotNull();
        assertThat(stored.getIsDelete()).isFalse();
        assertThat(stored.getVersion()).isZero();

        // Pushes update_time back to the old date through plain JDBC, bypassing the fill, so the
        // next assertion proves that updateById set it again.
        jdbc.update("update dal_item set update_time = ? where id = ?", created, item.getId());
        Item rename = new Item();
        rename.setId(item.getId());
        rename.setName("renamed");
        // rename leaves updateTime null, so the INSERT_UPDATE fill sets it on this update.
        itemMapper.updateById(rename);
        assertThat(itemMapper.selectById(item.getId()).getUpdateTime()).isAfter(created);
    }

    @Test
    void serviceWritesRollBackOnCheckedExceptionsAndReadsRunOutside() {
        // saveThenFail inserts and then throws a checked Exception; the zero count shows the
        // insert was rolled back, which Spring's default rule rolls back only for unchecked
        // exceptions.
        assertThatThrownBy(() -> itemService.saveThenFail("lost")).hasMessage("checked");
        assertThat(itemMapper.selectCount(null)).isZero();
        // The update* method runs in a transaction; the get* methods it calls run read-only outside it.
        assertThat(itemService.updateAndRead()).containsExactly(true, false, true);
    }

    @Test
    void batchesGiveEveryRowOnceInPageOrder() {
        // After the truncate these rows have ids 1 to 7000.
        rows(7000);
        List<Long> ids = LongStream.rangeClosed(1, 7000).boxed().collect(Collectors.toList());
        // Turns one page request into a PageVO; the batch helpers call it with their own page
        // numbers and sizes.
        BatchPageWorker<Item> pageWorker = (pageNum, pageSize) -> {
            Page<Item> page = itemMapper.selectPage(new Page<>(pageNum, pageSize), new QueryWrapper<Item>().orderByAsc("id"));
            return new PageVO<>(page.getTotal(), page.getRecords());
        };
        // Equality with the full id list shows that no row is missed or repeated and that pages
        // come back in order.
        assertThat(BatchExecutor.execAllPage(pageWorker)).extracting(Item::getId).isEqualTo(ids);
        // execMulti maps each page to its ids; the concatenated result must again be exactly 1 to
        // 7000 in order.
        assertThat(BatchExecutor.execMulti(pageWorker, batch -> batch.stream().map(Item::getId).collect(Collectors.toList())))
                .isEqualTo(ids);
        // exec splits the list into batches and applies the function to each; the doubled ids in
        // the original order show the results are joined in batch order.
        assertThat(BatchExecutor.exec(ids, batch -> batch.stream().map(id -> id * 2).collect(Collectors.toList())))
                .isEqualTo(ids.stream().map(id -> id * 2).collect(Collectors.toList()));
    }

    @Test
    void keySequenceInsertsTakeKeysFromGlKeygen() {
        jdbc.execute("truncate table dal_key_item");
        // replace into sets the counter to 100 whether or not the row exists, so the next keys are
        // 101 and 102.
        jdbc.update("replace into gl_keygen (table_name, last_used_id) values ('key_item', 100)");
        KeyItem first = new KeyItem();
        KeyItem second = new KeyItem();
        keyItemMapper.insert(first);
        keyItemMapper.insert(second);
        // The keys are already on the entities after insert, with no query needed to read them
        // back.
        assertThat(first.getId()).isEqualTo(101);
        assertThat(second.getId()).isEqualTo(102);
        assertThat(keyItemMapper.selectById(102L)).isNotNull();
        // The counter holds the last key given out, so a third insert would get 103.
        assertThat(jdbc.queryForObject("select last_used_id from gl_keygen where table_name = 'key_item'", Long.class)).isEqualTo(102);
    }
}
