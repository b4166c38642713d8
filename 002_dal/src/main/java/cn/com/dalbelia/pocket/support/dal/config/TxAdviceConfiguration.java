/*
 * Maps method-name patterns to transaction attributes and applies them through an AOP advisor to
 * methods in service packages. The read-only attribute runs the method with no transaction. The
 * required attribute joins or starts a transaction and rolls back on any Exception.
 * txAdviceAdvisor ties the interceptor from txAdvice to a pointcut, and the interceptor uses the
 * constructor-injected transaction manager.
 */
package cn.com.dalbelia.pocket.support.dal.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.interceptor.NameMatchTransactionAttributeSource;
import org.springframework.transaction.interceptor.RollbackRuleAttribute;
import org.springframework.transaction.interceptor.RuleBasedTransactionAttribute;
import org.springframework.transaction.interceptor.TransactionAttribute;
import org.springframework.transaction.interceptor.TransactionInterceptor;

/**
 * 声明式事务配置
 */
@Configuration
@EnableTransactionManagement
public class TxAdviceConfiguration {

    private final DataSourceTransactionManager transactionManager;

    public TxAdviceConfiguration(DataSourceTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    /**
     * 按方法名匹配事务属性的事务拦截器
     */
    @Bean
    public TransactionInterceptor txAdvice() {
        NameMatchTransactionAttributeSource source = new NameMatchTransactionAttributeSource();
        /* 只读事务，用于不做更新操作的查询 */
        RuleBasedTransactionAttribute readOnlyTx = new RuleBasedTransactionAttribute();
        readOnlyTx.setReadOnly(true);
        // NOT_SUPPORTED suspends any surrounding transaction, so a read method called from a write
        // method does not see that transaction.
        readOnlyTx.setPropagationBehavior(TransactionDefinition.PROPAGATION_NOT_SUPPORTED);

        /* 有事务就使用，没事务就新建事务，任何异常都回滚 */
        RuleBasedTransactionAttribute requiredTx = new RuleBasedTransactionAttribute();
        // Also rolls back on checked exceptions. Spring's default rule rolls back only on
        // RuntimeException and Error.
        requiredTx.setRollbackRules(Collections.singletonList(new RollbackRuleAttribute(Exception.class)));
        requiredTx.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);

        // Matching picks the longest matching pattern. "deleteUser" matches "delete*", "del*" and
        // "*", and "delete*" wins. "getUser" takes readOnlyTx over "*".
        Map<String, TransactionAttribute> txMap = new HashMap<>(16);
        /*新增，修改，删除操作均使用 requiredTx*/
        txMap.put("import*", requiredTx);
        txMap.put("add*", requiredTx);
        txMap.put("create*", requiredTx);
        txMap.put("save*", requiredTx);
        // Setter-style names such as setStatus on a service also get a read-write transaction.
        txMap.put("set*", requiredTx);

        txMap.put("insert*", requiredTx);
        txMap.put("update*", requiredTx);
        txMap.put("edit*", requiredTx);
        txMap.put("modify*", requiredTx);

        txMap.put("delete*", requiredTx);
        txMap.put("del*", requiredTx);
        txMap.put("clear*", requiredTx);

        /*查找操作我们使用 只读事务*/
        txMap.put("get*", readOnlyTx);
        txMap.put("find*", readOnlyTx);
        txMap.put("query*", readOnlyTx);
        txMap.put("search*", readOnlyTx);

        /*不是上述前缀的方法也使用 requiredTx*/
        txMap.put("*", requiredTx);
        source.setNameMap(txMap);
        TransactionInterceptor interceptor = new TransactionInterceptor();
        interceptor.setTransactionAttributeSource(source);
        // Without an explicit manager, the interceptor looks up a transaction manager from the
        // context when it is called.
        if (transactionManager != null) {
            interceptor.setTransactionManager(transactionManager);
        }

        return interceptor;

    }

    @Bean
    public Advisor txAdviceAdvisor() {
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        // Matches every method of types directly inside service packages under cn.com.dalbelia.
        pointcut.setExpression("execution(* cn.com.dalbelia.**..service.*.*(..))");
        // Inside a @Configuration class, this call returns the txAdvice bean, not a second
        // interceptor.
        return new DefaultPointcutAdvisor(pointcut, txAdvice());
    }

}
