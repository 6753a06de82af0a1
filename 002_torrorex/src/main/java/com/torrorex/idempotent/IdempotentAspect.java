package com.torrorex.idempotent;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrorex.platform.StringUtils;
import com.torrorex.platform.mvc.JsonView;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.ModelAndView;

@Aspect
@Component
public class IdempotentAspect {

    private static final long DEFAULT_MAX_WAIT = 600;
    private static final String TOKEN_KEY = "token";
    private static final String IDEMPOTENT_KEY_PREFIX = "Idempotent";
    private static final String STATUS_DOING = "doing";

    private Logger LOGGER = LoggerFactory.getLogger(IdempotentAspect.class);

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    /**
     * Without a token the method runs unguarded. If the key is absent, mark it "doing" in one
     * step, run the method, then delete the key or cache the JSON result. If the key is present,
     * reject while it is "doing" or gone, otherwise return the cached result without running the
     * method.
     */
    @Around("@annotation(idempotent)")
    public Object executeIdempotentCall(ProceedingJoinPoint pjp, final Idempotent idempotent) throws Throwable {
        LOGGER.info("Signature:"+pjp.getSignature());
        final ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // -1 selects 600 seconds; an expireSeconds of 30 keeps the key, in either state, for 30
        // seconds.
        long expire = idempotent.expireSeconds() == -1 ?DEFAULT_MAX_WAIT:idempotent.expireSeconds();
        IdempotentRequestWrapper request =  findIdempotentRequestArg(pjp);
        String token = findTokenKey(request);
        if (token == null) {
            return pjp.proceed();
        }
        if (!stringRedisTemplate.opsForValue().setIfAbsent(token, STATUS_DOING, expire, TimeUnit.SECONDS)) {
            String resultStr = stringRedisTemplate.opsForValue().get(token);
            // "doing" means a call with this token is still running, or ended without cleanup
            // before the TTL ran out. null means the key went after setIfAbsent saw it.
            if (resultStr == null || resultStr.equals(STATUS_DOING)) {
                Map map = new HashMap();
                map.put("success", false);
                if (idempotent.redirect().length() > 0) {
                    map.put("message", "订单重复提交！");
                } else {
                    map.put("message", "订单重复提交！");
                }
                return new ModelAndView(new JsonView(map));
            } else {
                Class returnType = ((MethodSignature) pjp.getSignature()).getReturnType();
                // Rebuilt into the method's declared return type; unknown properties are ignored
                // because of the mapper setting above.
                return objectMapper.readValue(resultStr, returnType);
            }
        } else {
            //doing 'Idempotent'
            Object result = null;
            try {
                result = pjp.proceed();
            } catch (Throwable ex) {
                LOGGER.error("pjp in idempotent has been error:"+ex.getMessage() ,ex);
                // Removing the marker lets a failed call be retried at once instead of after the
                // TTL.
                stringRedisTemplate.delete(token);
                throw ex;
            }
            if (idempotent.completeClean()) {
                stringRedisTemplate.delete(token);
            } else {
                stringRedisTemplate.opsForValue().set(token
                        , objectMapper.writeValueAsString(result), expire, TimeUnit.SECONDS);
            }
            return result;
        }

    }

    /**
     * The "token" header wins over the request parameter, and a String argument is the token
     * itself. A header value of abc gives the key Idempotent:abc; no token or an empty one gives
     * null.
     */
    private String findTokenKey(IdempotentRequestWrapper idempotentRequest){
        String token = "";
        Object req = idempotentRequest.getRequest();
        if(req instanceof  HttpServletRequest){
            token = ((HttpServletRequest)req).getHeader(TOKEN_KEY);
            if(token == null){
                token = ((HttpServletRequest)req).getParameter(TOKEN_KEY);
            }
        }else if(req instanceof  String){
            token = req.toString();
        }
        return StringUtils.isNullOrEmpty(token) ? null : IDEMPOTENT_KEY_PREFIX +":"+token;
    }

    /**
     * 获取方法中含有IdempotentRequest的参数
     */
    private IdempotentRequestWrapper findIdempotentRequestArg(ProceedingJoinPoint pjp){
        Object[] args = pjp.getArgs();
        if(args.length == 0){
            return new IdempotentRequestWrapper(null);
        }
        try {
            MethodSignature signature = (MethodSignature) pjp.getSignature();
            String methodName = signature.getMethod().getName();
            Class<?>[] parameterTypes = signature.getMethod().getParameterTypes();
            // Resolved on the target's runtime class, so parameter annotations are read from the
            // implementing method.
            Method method = pjp.getTarget().getClass().getMethod(methodName, parameterTypes);
            Annotation[][] annotations = method.getParameterAnnotations();
            // The first parameter annotated with IdempotentRequest supplies the request.
            for (int i = 0; i < args.length; i++) {
                for (Annotation annotation : annotations[i]) {
                    if (annotation instanceof IdempotentRequest) {
                        return  new IdempotentRequestWrapper(args[i]);
                    }
                }
            }
            return new IdempotentRequestWrapper(null);
        }catch (NoSuchMethodException | SecurityException e){
            throw new IllegalStateException("Idempotent method not found",e);
        }

    }

}
