/*
 * Spring CacheManager that builds two-tier caches, each pairing a local Caffeine cache with the
 * SSMCache of the same name. secondCache supplies the remote caches and per-name settings, and
 * getCache creates a cache on first request unless the name set was frozen by cacheNames. Created
 * caches live in cacheMap; changing null handling or the shared Caffeine spec rebuilds all of
 * them, which drops their local entries. A per-name spec string overrides the shared builder.
 */
package cn.com.dalbelia.pocket.support.mcached.multi;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.CaffeineSpec;
import com.google.code.ssm.spring.SSMCache;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

public class MultiMCacheManager implements CacheManager {
    /**
     * While true, getCache creates caches for unknown names; cacheNames sets it false.
     */
    private boolean dynamic = true;
    /**
     * Passed to every new local tier and two-tier cache; changing it rebuilds the existing caches.
     */
    private boolean allowNullValues = false;
    /**
     * Per-name settings; getCache adds a default entry for each new name it creates.
     */
    private Map<String, MultiMCacheConfig> configMap = new ConcurrentHashMap<>(16);
    /**
     * Created caches by name; putIfAbsent keeps a single instance per name under concurrent
     * creation.
     */
    private final ConcurrentMap<String, MultiMCached> cacheMap = new ConcurrentHashMap<>(16);
    private Collection<SSMCache> caches = Collections.emptySet();
    /**
     * Shared local settings: entries expire 5 seconds after last access, at most 1000 are kept,
     * and hit statistics are recorded.
     */
    private Caffeine<Object, Object> caffeineBuilder = Caffeine.newBuilder()
            .expireAfterAccess(5, TimeUnit.SECONDS)
            .initialCapacity(16)
            .maximumSize(1000)
            .recordStats();

    public MultiMCacheManager secondCache(Collection<SSMCache> caches, Map<String, MultiMCacheConfig> configMap) {
        // Throws on a null or empty collection. Caches created before this call keep the SSMCache
        // they were built with.
        Assert.notEmpty(caches, "A collection of caches cannot be empty or null");
        this.configMap.clear();
        this.caches.clear();
        this.caches = caches;
        this.configMap = configMap;
        return this;
    }

    protected MultiMCached createCache(String name, MultiMCacheConfig config) {
        // Remote tier is matched by name; with no match it is null.
        SSMCache ssmCache = this.caches.stream().filter(cache -> cache.getName().equals(name)).findFirst().orElse(null);
        MultiMCached cache = new MultiMCached(name, ssmCache, createCaffeineCache(name), this.allowNullValues, config.isUseFirstCache());
        // If another thread stored a cache for this name first, that one is returned and the new
        // one dropped.
        MultiMCached oldCache = this.cacheMap.putIfAbsent(name, cache);
        if (oldCache != null) {
            cache = oldCache;
        }
        return cache;
    }

    public MultiMCacheManager allowNullValues(boolean allowNullValues) {
        if (this.allowNullValues != allowNullValues) {
            this.allowNullValues = allowNullValues;
            // Rebuilds only on a real change, since each rebuild starts every local tier empty.
            refreshKnownCaches();
        }
        return this;
    }


    public MultiMCacheManager cacheNames(Collection<String> names) {
        if (names != null) {
            names.forEach(this::getCache);
            // The names are created while dynamic is still true; only after that are further names
            // refused.
            this.dynamic = false;
        } else {
            this.dynamic = true;
        }
        return this;
    }


    @Override
    public Cache getCache(String name) {
        Cache cache = this.cacheMap.get(name);
        if (cache != null) {
            return cache;
        }
        // Frozen and unknown: returns null.
        if (!this.dynamic) {
            return cache;
        }
        MultiMCacheConfig config = this.configMap.get(name);
        if (config == null) {
            // Unknown names get a config with the first tier off and no spec, stored so later
            // lookups find it.
            config = new MultiMCacheConfig();
            this.configMap.put(name, config);
        }
        return createCache(name, config);
    }


    @Override
    public Collection<String> getCacheNames() {
        return Collections.unmodifiableSet(this.cacheMap.keySet());
    }

    private CaffeineCache createCaffeineCache(String name) {
        return new CaffeineCache(name, getCaffeine(name).build(), this.allowNullValues);
    }

    private void refreshKnownCaches() {
        this.cacheMap.entrySet().forEach(entry -> {
            MultiMCacheConfig config = this.configMap.get(entry.getKey());
            // Removed first, so createCache stores the rebuilt cache instead of returning this one.
            this.cacheMap.remove(entry.getKey());
            // Each rebuilt cache gets a new, empty Caffeine cache under the current builder and
            // null setting.
            entry.setValue(createCache(entry.getKey(), config));
        });
    }

    public MultiMCacheManager caffeineSpec(CaffeineSpec caffeineSpec) {
        if (caffeineSpec != null) {
            Caffeine<Object, Object> cacheBuilder = Caffeine.from(caffeineSpec);
            // Rebuilds only when the new builder does not compare equal to the current one.
            if (!ObjectUtils.nullSafeEquals(this.caffeineBuilder, cacheBuilder)) {
                this.caffeineBuilder = cacheBuilder;
                refreshKnownCaches();
            }
        }
        return this;
    }

    private Caffeine<Object, Object> getCaffeine(String name) {
        if (!CollectionUtils.isEmpty(this.configMap)) {
            MultiMCacheConfig cacheConfig = this.configMap.get(name);
            // A per-name spec string wins over the shared builder; for example "maximumSize=500"
            // gives that cache its own builder limited to 500 entries.
            if (cacheConfig != null && !StringUtils.isEmpty(cacheConfig.getCacheSpecification())) {
                return Caffeine.from(CaffeineSpec.parse(cacheConfig.getCacheSpecification()));
            }
        }
        return caffeineBuilder;
    }

    public Collection<SSMCache> getCaches() {
        return caches;
    }
}
