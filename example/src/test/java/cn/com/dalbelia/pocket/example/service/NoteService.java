package cn.com.dalbelia.pocket.example.service;

import cn.com.dalbelia.pocket.example.mapper.ExtRedisNoteMapper;
import cn.com.dalbelia.pocket.example.mapper.OtherRedisNoteMapper;
import cn.com.dalbelia.pocket.example.mapper.RedisNoteMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * An application's service on its mappers: Spring creates it, and with it the mappers and their
 * MyBatis caches, before the starters' own beans.
 */
@Service
public class NoteService {
    @Autowired
    RedisNoteMapper redisNotes;
    @Autowired
    ExtRedisNoteMapper extRedisNotes;
    @Autowired
    OtherRedisNoteMapper otherRedisNotes;
}
