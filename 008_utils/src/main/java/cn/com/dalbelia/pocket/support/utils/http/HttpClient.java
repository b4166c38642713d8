package cn.com.dalbelia.pocket.support.utils.http;

import java.nio.charset.StandardCharsets;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * @description 以表单提交参数的 HTTP 客户端
 */
public class HttpClient {

    /**
     * Posts the parameters as an HTML form and returns the response body read as UTF-8.
     */
    public static String post(String url, MultiValueMap<String, Object> params) {
        return post(new SimpleClientHttpRequestFactory(), url, params);
    }

    static String post(ClientHttpRequestFactory requestFactory, String url, MultiValueMap<String, Object> params) {
        byte[] body = new RestTemplate(requestFactory).postForObject(url, params, byte[].class);
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }
}
