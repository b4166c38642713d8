/*
 * Passes the container's Cache bean to the static MybatisMcCache.setCache when Spring injects this
 * component.
 */
package cn.com.dalbelia.pocket.support.mcached.config;

import cn.com.dalbelia.pocket.support.mcached.MybatisMcCache;

import com.google.code.ssm.Cache;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MCTransfer {
    @Autowired
    public void setSsmCache(Cache ssmCache) {
        MybatisMcCache.setCache(ssmCache);
    }
}
