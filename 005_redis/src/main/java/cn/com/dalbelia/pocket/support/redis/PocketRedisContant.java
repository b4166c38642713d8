/*
 * Holds the key suffixes used to name Redis structures, plus the publish/subscribe channels for
 * cache deletion and clearing. The suffixes begin with a colon so they can follow an application
 * name, as MybatisRedisCache does with ORM_CACHE_DIR. Each ChannelTopicEnum constant keeps a
 * channel name and a label; getChannelTopic wraps the name for Spring Data Redis listeners, and
 * getChannelTopicEnum maps a received name back to its constant.
 */
package cn.com.dalbelia.pocket.support.redis;

import java.util.Arrays;

import org.springframework.data.redis.listener.ChannelTopic;

/**
 * redis常量
 **/
public final class PocketRedisContant {
    /**
     * 缓存前缀
     */
    public static final String CACHE_NAME = "autopocket";
    /**
     * 多层缓存key前缀
     */
    public static final String MULTI_CACHE_DIR = ":multicache";
    /**
     * 缓存key前缀
     */
    public static final String CACHE_DIR = ":cache";
    /**
     * redisOrm缓存key前缀
     */
    public static final String ORM_CACHE_DIR = ":orm_cache";
    /**
     * keyGenerator名称默认值
     */
    public static final String DEFAULT_KEY_GENERATOR = "keyGenerator";


    public enum ChannelTopicEnum {
        /**
         * 删除redis缓存消息频道
         */
        DELETE_TOPIC(MULTI_CACHE_DIR + ":topic:delete", "删除redis缓存消息频道"),
        /**
         * 清空redis缓存消息频道
         */
        CLEAR_TOPIC(MULTI_CACHE_DIR + ":topic:clear", "清空redis缓存消息频道");


        /**
         * 频道名称
         */
        String channelTopicName;

        /**
         * 标签
         */
        String label;

        /**
         * 获取频道对象
         */
        public ChannelTopic getChannelTopic() {
            return new ChannelTopic(channelTopicName);
        }

        /**
         * 根据频道名称获取频道枚举对象
         */
        public static ChannelTopicEnum getChannelTopicEnum(String channelTopic) {
            // Exact, case-sensitive match over both constants; any other name, including null,
            // yields null rather than an exception.
            return Arrays.stream(values()).filter(topicEnum -> topicEnum.getChannelTopicName().equals(channelTopic)).findFirst().orElse(null);
        }

        /**
         * 获取频道名称
         */
        public String getChannelTopicName() {
            return channelTopicName;
        }

        /**
         * 获取频道标签
         */
        public String getLabel() {
            return label;
        }

        ChannelTopicEnum(String channelTopicName, String label) {
            this.channelTopicName = channelTopicName;
            this.label = label;
        }
    }

}
