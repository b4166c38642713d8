package cn.com.dalbelia.pocket.example.service;

import static org.assertj.core.api.Assertions.assertThat;

import cn.com.dalbelia.pocket.example.mapper.Note;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The Redis MyBatis caches named with @CacheNamespace on mappers of the application, which come
 * from the starter's scan of cn.com.dalbelia.**.mapper packages.
 */
@SpringBootTest
class MybatisRedisCacheTest {

    @Test
    void repeatedQueriesComeFromRedisUntilAnUpdateEmptiesTheirNamespace(@Autowired JdbcTemplate jdbc, @Autowired NoteService notes) {
        jdbc.execute("create table if not exists example_note (id bigint primary key, text varchar(64))");
        jdbc.execute("truncate table example_note");
        List<BaseMapper<Note>> mappers = Arrays.asList(notes.redisNotes, notes.extRedisNotes, notes.otherRedisNotes);
        for (long id = 0; id < mappers.size(); id++) {
            BaseMapper<Note> mapper = mappers.get((int) id);
            // The insert also empties the namespace of entries left by earlier runs.
            mapper.insert(new Note(id, "first"));
            assertThat(mapper.selectById(id).getText()).isEqualTo("first");
        }
        jdbc.update("update example_note set text = 'changed'");
        for (long id = 0; id < 2; id++) {
            BaseMapper<Note> mapper = mappers.get((int) id);
            assertThat(mapper.selectById(id).getText()).isEqualTo("first");
            mapper.updateById(new Note(id, "second"));
            assertThat(mapper.selectById(id).getText()).isEqualTo("second");
        }
        // All namespaces of a cache class share one Redis map: the updates above left this one's entries.
        assertThat(notes.otherRedisNotes.selectById(2L).getText()).isEqualTo("first");
    }
}
