/*
 * Builds a MyBatis UPDATE statement, registers it under the mapper's namespace and returns it. The
 * statement stores a new last_used_id in the gl_keygen row for the entity's table.
 */
package cn.com.dalbelia.pocket.support.dal.keygen;

import com.baomidou.mybatisplus.core.metadata.TableInfo;

import org.apache.ibatis.builder.MapperBuilderAssistant;
import org.apache.ibatis.executor.keygen.NoKeyGenerator;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.mapping.StatementType;
import org.apache.ibatis.scripting.LanguageDriver;

public class CustomTableInfoHelper {

    public static MappedStatement updateGlKeygen(TableInfo tableInfo, MapperBuilderAssistant builderAssistant, String baseStatementId, LanguageDriver languageDriver) {
        //-----------------使用gl_keygen作为主键生成规则
        String id = baseStatementId + "!gl_keygen";
        Class<?> resultTypeClass = Integer.class;
        StatementType statementType = StatementType.PREPARED;
        String keyProperty = "tableName";
        String keyColumn = "table_name";
        // The table name comes from the entity's key sequence value and is inlined as a quoted
        // literal. #{id} is bound from the Long parameter.
        SqlSource sqlSource = languageDriver.createSqlSource(builderAssistant.getConfiguration(),
                "update gl_keygen set last_used_id=#{id} where table_name=\"" + tableInfo.getKeySequence().value() + "\"",
                Long.class);
        // Parameter type is Long and result type is Integer. NoKeyGenerator means no generated key
        // is read back.
        builderAssistant.addMappedStatement(id, sqlSource, statementType, SqlCommandType.UPDATE, null, null, null,
                Long.class, null, resultTypeClass, null, false, false, false,
                new NoKeyGenerator(), keyProperty, keyColumn, null, languageDriver, null);
        // addMappedStatement stores the statement under the namespaced id, so the lookup must
        // apply the namespace first.
        id = builderAssistant.applyCurrentNamespace(id, false);
        return builderAssistant.getConfiguration().getMappedStatement(id, false);
    }
}
