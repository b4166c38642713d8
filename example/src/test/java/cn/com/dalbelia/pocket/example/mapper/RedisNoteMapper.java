package cn.com.dalbelia.pocket.example.mapper;

import cn.com.dalbelia.pocket.support.redis.MybatisRedisCache;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.CacheNamespace;

@CacheNamespace(implementation = MybatisRedisCache.class)
public interface RedisNoteMapper extends BaseMapper<Note> {
}
