/*
 * Two-tier Spring cache: a local Caffeine cache in front of a remote SSMCache. Reads try the local
 * tier when usedFirstCache is set, fall back to the remote one, and copy remote hits into the
 * local tier. Writes go to both tiers, or only remote when the local tier is off, while evict and
 * clear hit the remote tier before the local one. Null handling comes from
 * AbstractValueAdaptingCache through allowNullValues.
 */
package cn.com.dalbelia.pocket.support.mcached.multi;

import cn.com.dalbelia.pocket.support.core.utils.ObjectConvert;

import com.github.benmanes.caffeine.cache.stats.CacheStats;
import com.google.code.ssm.spring.SSMCache;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.cache.support.AbstractValueAdaptingCache;
import org.springframework.cache.support.NullValue;
import org.springframework.lang.NonNull;

/**
 * 类描述：Caffeine二级缓存
 *
 */
public class MultiMCached extends AbstractValueAdaptingCache {
    private static final Logger log = LoggerFactory.getLogger(MultiMCached.class);
    private final String name;
    /**
     * Controls only whether reads and writes use the local tier; hits from the remote tier are
     * still copied into it by the two get overloads.
     */
    private final boolean usedFirstCache;
    private final CaffeineCache caffeineCache;
    private final SSMCache ssmCache;

    public MultiMCached(String name, SSMCache ssmCache, CaffeineCache caffeineCache, boolean allowNullValues, boolean usedFirstCache) {
        super(allowNullValues);
        this.name = name;
        this.usedFirstCache = usedFirstCache;
        this.ssmCache = ssmCache;
        this.caffeineCache = caffeineCache;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Object getNativeCache() {
        // Returns the wrapper itself, not either underlying cache.
        return this;
    }

    public CacheStats getStat() {
        // Counts are recorded only when the Caffeine builder used for this cache had statistics
        // enabled, as the manager's default builder does.
        return caffeineCache.getNativeCache().stats();
    }

    public SSMCache getSecondaryCache() {
        return ssmCache;
    }

    public CaffeineCache getFirstCache() {
        return caffeineCache;
    }

    @Override
    public ValueWrapper get(@NonNull Object key) {
        ValueWrapper wrapper = null;
        if (usedFirstCache) {
            wrapper = this.caffeineCache.get(key);
            log.trace("Query first-level cache key:{}, return value :{}", key, ObjectConvert.toJSONString(wrapper));
        }
        if (wrapper == null) {
            wrapper = this.ssmCache.get(key);
            // A local miss copies a remote hit into the local cache; a remote miss leaves it empty.
            if (wrapper != null) {
                this.caffeineCache.put(key, wrapper.get());
            }
            log.trace("Query second-level cache key:{}, return value :{}", key, ObjectConvert.toJSONString(wrapper));
        }
        return wrapper;
    }

    @Override
    public <T> T get(@NonNull Object key, Class<T> type) {
        T value = null;
        if (usedFirstCache) {
            value = this.caffeineCache.get(key, type);
            log.trace("Query first-level cache key:{}, return value :{}", key, ObjectConvert.toJSONString(value));
        }
        if (value == null) {
            value = this.ssmCache.get(key, type);
            if (value != null) {
                // As with the wrapper overload, a remote hit is copied locally even when the first
                // tier is off.
                this.caffeineCache.put(key, value);
            }
            log.trace("Query second-level cache key:{}, return value :{}", key, ObjectConvert.toJSONString(value));
        }
        return value;
    }


    @Override
    public <T> T get(@NonNull Object key, @NonNull Callable<T> valueLoader) {
        T value;
        if (usedFirstCache) {
            // Caffeine runs the loader at most once per key concurrently; on a local miss the
            // remote tier is asked, and the result, including any NullValue placeholder, is stored
            // locally.
            value = (T) caffeineCache.getNativeCache().get(key, k -> getForSecondaryCache(k, valueLoader));
        } else {
            value = (T) getForSecondaryCache(key, valueLoader);
        }
        // NullValue stands for a cached null and is turned back into null for callers.
        if (value instanceof NullValue) {
            return null;
        }
        return value;
    }

    @Override
    public void put(@NonNull Object key, Object value) {
        // Local tier is written first, then the remote tier.
        if (usedFirstCache) {
            this.caffeineCache.put(key, value);
        }
        this.ssmCache.put(key, value);
    }


    @Override
    public ValueWrapper putIfAbsent(@NonNull Object key, Object value) {
        if (usedFirstCache) {
            this.caffeineCache.putIfAbsent(key, value);
        }
        // The returned wrapper comes from the remote tier only; the local call's result is
        // ignored.
        return this.ssmCache.putIfAbsent(key, value);
    }


    @Override
    public void evict(@NonNull Object key) {
        // Remote entry goes first, so a later local miss cannot copy back a stale remote value.
        this.ssmCache.evict(key);
        if (usedFirstCache) {
            this.caffeineCache.evict(key);
        }
    }


    @Override
    public void clear() {
        this.ssmCache.clear();
        if (usedFirstCache) {
            this.caffeineCache.clear();
        }
    }

    @Override
    protected Object lookup(@NonNull Object key) {
        Object value = null;
        if (usedFirstCache) {
            // Either tier answers with its wrapper result; the remote tier is asked only when the
            // local one gave null or is off.
            value = this.caffeineCache.get(key);
            log.trace("Query first-level cache key:{}, return value :{}", key, ObjectConvert.toJSONString(value));
        }
        if (value == null) {
            value = this.ssmCache.get(key);
            log.trace("Query second-level cache key:{}, return value :{}", key, ObjectConvert.toJSONString(value));
        }
        return value;
    }


    private <T> Object getForSecondaryCache(Object key, Callable<T> valueLoader) {
        // On a remote miss SSMCache calls the loader to produce the value.
        T value = this.ssmCache.get(key, valueLoader);
        log.trace("Query second-level cache key:{}, return value :{}", key, ObjectConvert.toJSONString(value));
        // toStoreValue turns null into NullValue when nulls are allowed and throws
        // IllegalArgumentException otherwise.
        return toStoreValue(value);
    }
}
