/*
 * Sends one 400 blacklist sync request as a form POST and returns the parsed JSON reply as a map.
 * setProperties must run first, because it fills the static settings that phone400BlacklistSync
 * reads for its server root. The URL's scheme chooses between the HTTPS and plain HTTP client.
 * Parsing and masked debug logging go through PocketUtil's JSON helpers.
 */
package cn.com.dalbelia.pocket.support.utils.phone400;

import cn.com.dalbelia.pocket.support.utils.http.HttpClient;
import cn.com.dalbelia.pocket.support.utils.http.HttpsClient;
import cn.com.dalbelia.pocket.support.utils.pocket.PocketUtil;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Slf4j
public class Phone400Util {
    /**
     * Stays null until setProperties runs, so a sync call made before that fails with a
     * NullPointerException at the serverRoot read.
     */
    private static Phone400Properties phone400Properties;

    public static void setProperties(Phone400Properties properties) {
        // Runs checkInit first, so the stored object holds a non-blank serverRoot when it is
        // stored; a null argument throws at this line.
        properties.checkInit();

        phone400Properties = properties;

        log.debug(">> Phone400Util init properties, {}", phone400Properties);
    }

    public static Map<String, Object> phone400BlacklistSync(int type, String phone, String method, String idDulihao,
                                                   String usernameDulihao, String passwordDulihao, String id400, String entId, String serviceBlid) throws Exception {
        // Kept outside the try below, so this exception reaches the caller unwrapped. It only
        // fires if serverRoot is emptied later through the setter on the same stored object.
        if (StringUtils.isEmpty(phone400Properties.getServerRoot())) {
            throw new NullPointerException(">> Phone400Properties serverRoot is invalid, please check!!");
        }

        String url = phone400Properties.getServerRoot() + "/dealershop/intf/blacklist400/sync";

        MultiValueMap<String, Object> param = new LinkedMultiValueMap<>();
        param.add("type", String.valueOf(type));
        param.add("phone", phone);
        param.add("method", method);
        param.add("idDulihao", idDulihao);
        param.add("usernameDulihao", usernameDulihao);
        param.add("passwordDulihao", passwordDulihao);
        param.add("id400", id400);
        param.add("entId", entId);
        param.add("serviceBlid", serviceBlid);

        try {
            // 调用服务接口
            if (log.isDebugEnabled()) {
                // 日志中隐藏密码
                MultiValueMap<String, Object> logParam = new LinkedMultiValueMap<>(param);
                // set swaps the whole value list under this key in logParam only, so the log shows
                // asterisks while param still sends the real password.
                logParam.set("passwordDulihao", "******");
                log.debug(">> Phone400Util blacklistSync url:{}, params:{}", url, PocketUtil.toJson(logParam));
            }

            String result;

            // The default root uses plain http, so it goes through HttpClient; a root configured
            // with https goes through HttpsClient.
            if (url.startsWith("https://")) {
                result = HttpsClient.post(url, param);
            } else {
                result = HttpClient.post(url, param);
            }

            log.debug(">> Phone400Util blacklistSync result:{}", result);

            // A blank or unparsable reply gives an empty map here rather than an exception.
            return PocketUtil.json2Map(result);
        } catch (Exception e) {
            // Any client or parsing failure reaches the caller as an unchecked exception that
            // keeps the original cause.
            throw new RuntimeException(">> Phone400Util blacklistSync error", e);
        }
    }
}
