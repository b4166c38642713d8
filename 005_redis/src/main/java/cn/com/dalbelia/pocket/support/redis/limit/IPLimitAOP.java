/*
 * Before advice that throttles annotated methods of REST controller classes, one limiter per
 * method and client address. The key joins the declaring type and method name with the remote
 * address, for example request_limit_<type>.<method>:<address>. A Redisson rate limiter stored in
 * Redis under that key is given the annotation's rate and asked for one permit. When no permit is
 * left, the call is logged and handed to Assert.fail with SYSTEM_BUSY.
 */
package cn.com.dalbelia.pocket.support.redis.limit;

import cn.com.dalbelia.pocket.support.core.component.SpringContextHolder;
import cn.com.dalbelia.pocket.support.core.error.CommonErrCode;
import cn.com.dalbelia.pocket.support.core.utils.Assert;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.redisson.api.RRateLimiter;
import org.redisson.api.RateIntervalUnit;
import org.redisson.api.RateType;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IP限流切面
 *
 *
 */
@Aspect
public class IPLimitAOP {
    private final static Logger log = LoggerFactory.getLogger(IPLimitAOP.class);
    private final RedissonClient redissonClient;

    public IPLimitAOP(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    @Before("within(@org.springframework.web.bind.annotation.RestController *) && @annotation(limit)")
    public void requestLimit(JoinPoint joinPoint, IPLimit limit) {
        //方法名
        Signature signature = joinPoint.getSignature();
        String methodName = signature.getDeclaringTypeName() + "." + signature.getName();

        //获取到访问方法的IP地址
        HttpServletRequest request = SpringContextHolder.getRequest();
        String ip = request.getRemoteAddr();
        String key = String.format("%s:%s", "request_limit_".concat(methodName), ip);

        RRateLimiter limiter = redissonClient.getRateLimiter(key);
        // trySetRate stores a rate only when the key has none yet, so changing count or time later
        // has no effect on a limiter already in Redis. OVERALL shares the permits across every
        // Redisson client using the key.
        limiter.trySetRate(RateType.OVERALL, limit.count(), limit.time(), RateIntervalUnit.MILLISECONDS);
        // Takes one permit without waiting; false means the window's count is used up.
        boolean canAcquire = limiter.tryAcquire();
        if (!canAcquire) {
            log.warn(String.format("访问接口[%s]超过了限定的次数[%d]", methodName, limit.count()));
            Assert.fail(CommonErrCode.SYSTEM_BUSY);
        }
    }
}
