/*
 * Binds mybatis-plus properties and registers the MyBatis-Plus beans: a key generator, a mapper
 * scanner over mapperPackage, a CustomSqlInjector and the pagination interceptor. mapperPackage
 * can be overridden under the mybatis-plus prefix, while dbType is read from a top-level key.
 */
package cn.com.dalbelia.pocket.support.dal.config;

import cn.com.dalbelia.pocket.support.dal.keygen.CustomSqlInjector;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.incrementer.IKeyGenerator;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import lombok.Data;

import org.mybatis.spring.mapper.MapperScannerConfigurer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 功能：全局变量配置。<br>
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "mybatis-plus")
public class MybatisPlusExConfiguration {

    /**
     * Mapper所在包地址
     */
    private String mapperPackage = "cn.com.dalbelia.**.**.mapper";

    /**
     * Read from the top-level dbType key, not from the mybatis-plus prefix. mybatisPlusInterceptor
     * falls back to MYSQL when it is null.
     */
    @Value("${dbType}")
    private DbType dbType;

    /**
     * 主键生成器，固定返回空字符串
     */
    @Bean
    public IKeyGenerator iKeyGenerator() {
        // The incrementer name is ignored.
        return (incrementerName) -> "";
    }

    @Bean
    public MapperScannerConfigurer mapperScannerConfigurer() {
        MapperScannerConfigurer scannerConfigurer = new MapperScannerConfigurer();
        // The scanner registers mapper interfaces found under this package pattern.
        scannerConfigurer.setBasePackage(this.mapperPackage);
        return scannerConfigurer;
    }


    @Bean
    public CustomSqlInjector customSqlInjector() {
        return new CustomSqlInjector();
    }

    /**
     * 分页插件
     */
    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        if (dbType == null) {
            dbType = DbType.MYSQL;
        }
        // The DbType selects the dialect the interceptor uses to rewrite queries into paged and
        // count SQL.
        PaginationInnerInterceptor page = new PaginationInnerInterceptor(dbType);
        // 关闭 count 的 join 优化
        page.setOptimizeJoin(false);
        interceptor.addInnerInterceptor(page);
        return interceptor;
    }

}
