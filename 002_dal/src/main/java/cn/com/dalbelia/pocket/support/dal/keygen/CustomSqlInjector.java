/*
 * Replaces MyBatis-Plus's insert method so that entities keyed by a sequence take their key from a
 * database table. getMethodList swaps each Insert for GlKeygenInsert; when that builds its mapped
 * statement and sees the SelectKeyGenerator of the @KeySequence branch, it builds the gl_keygen
 * update statement and installs GlKeygenGenerator in its place. At insert time processBefore works
 * on the insert's own connection: it locks the counter row, reads the next id, sets it on the
 * entity and writes the counter back, all before the insert itself runs.
 */
package cn.com.dalbelia.pocket.support.dal.keygen;

import com.baomidou.mybatisplus.core.injector.AbstractMethod;
import com.baomidou.mybatisplus.core.injector.DefaultSqlInjector;
import com.baomidou.mybatisplus.core.injector.methods.Insert;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.ExecutorException;
import org.apache.ibatis.executor.keygen.KeyGenerator;
import org.apache.ibatis.executor.keygen.SelectKeyGenerator;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.session.ExecutorType;

/**
 * MyBatis-Plus's default SQL injector, whose insert takes the key of an entity with
 * {@code @KeySequence("name")} from table gl_keygen: last_used_id + 1 of the row whose table_name is
 * the sequence name, set on the entity before the insert and stored back through the "!gl_keygen"
 * statement of {@link CustomTableInfoHelper}.
 */
public class CustomSqlInjector extends DefaultSqlInjector {

    @Override
    public List<AbstractMethod> getMethodList(Class<?> mapperClass) {
        List<AbstractMethod> methodList = super.getMethodList(mapperClass);
        // Only the insert method changes; every other injected method keeps its default.
        methodList.replaceAll(method -> method instanceof Insert ? new GlKeygenInsert() : method);
        return methodList;
    }

    /**
     * The default insert, with the key generator of the @KeySequence branch replaced.
     */
    private static class GlKeygenInsert extends Insert {

        @Override
        protected MappedStatement addInsertMappedStatement(Class<?> mapperClass, Class<?> modelClass, String id, SqlSource sqlSource,
                                                           KeyGenerator keyGenerator, String keyProperty, String keyColumn) {
            // A SelectKeyGenerator here marks the @KeySequence branch; any other generator, such
            // as that of an auto-increment key, is passed on unchanged.
            if (keyGenerator instanceof SelectKeyGenerator) {
                TableInfo tableInfo = TableInfoHelper.getTableInfo(modelClass);
                // Built once here, while the mapper's statements are created, and then shared by
                // every insert through this statement.
                MappedStatement updateStatement = CustomTableInfoHelper.updateGlKeygen(tableInfo, builderAssistant, id, languageDriver);
                keyGenerator = new GlKeygenGenerator(tableInfo, updateStatement);
            }
            return super.addInsertMappedStatement(mapperClass, modelClass, id, sqlSource, keyGenerator, keyProperty, keyColumn);
        }
    }

    private static class GlKeygenGenerator implements KeyGenerator {

        /**
         * FOR UPDATE holds the row lock until the surrounding transaction ends, so a concurrent
         * insert on the same sequence waits and then reads the stored value. With last_used_id 100
         * the query returns 101.
         */
        private static final String NEXT_ID_SQL = "select last_used_id + 1 from gl_keygen where table_name = ? for update";

        private final TableInfo tableInfo;
        private final MappedStatement updateStatement;

        GlKeygenGenerator(TableInfo tableInfo, MappedStatement updateStatement) {
            this.tableInfo = tableInfo;
            this.updateStatement = updateStatement;
        }

        @Override
        public void processBefore(Executor executor, MappedStatement ms, Statement stmt, Object parameter) {
            // The @KeySequence value is the table_name looked up in gl_keygen, for example
            // key_item.
            String sequence = tableInfo.getKeySequence().value();
            // The insert's own connection is used, so the read, the counter update and the insert
            // share one transaction; try-with-resources closes the statement but not the
            // connection.
            try (PreparedStatement ps = executor.getTransaction().getConnection().prepareStatement(NEXT_ID_SQL)) {
                ps.setString(1, sequence);
                try (ResultSet rs = ps.executeQuery()) {
                    // If no gl_keygen row matches, next() returns false and the following
                    // getObject raises an SQLException, which is reported below with the sequence
                    // name.
                    rs.next();
                    // The value is read as the entity's key type, Long for KeyItem, so the
                    // property receives a matching type.
                    Object id = rs.getObject(1, tableInfo.getKeyType());
                    // The key is set on the entity before the insert binds its parameters, so the
                    // insert writes it and the caller sees it afterwards; the test's first entity
                    // gets 101.
                    ms.getConfiguration().newMetaObject(parameter).setValue(tableInfo.getKeyProperty(), id);
                    // A new SIMPLE executor sharing the transaction runs the counter update right
                    // away, leaving last_used_id at the id just given out.
                    ms.getConfiguration().newExecutor(executor.getTransaction(), ExecutorType.SIMPLE).update(updateStatement, id);
                }
            } catch (SQLException e) {
                // SQLException is checked; wrapping it in ExecutorException lets it leave the
                // KeyGenerator method and fail the insert.
                throw new ExecutorException("Error taking the next key of " + sequence + " from gl_keygen", e);
            }
        }

        /**
         * Nothing is needed after the insert, because the key was set before it.
         */
        @Override
        public void processAfter(Executor executor, MappedStatement ms, Statement stmt, Object parameter) {
        }
    }
}
