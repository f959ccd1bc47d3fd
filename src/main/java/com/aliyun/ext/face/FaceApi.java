/*
 * Wraps a remote face-recognition HTTP API: it gets an OAuth access token, caches it in Redis, and
 * then sends images to the detect, search, register and match endpoints. Each request method calls
 * getAuth first. When no token is available, it returns an empty JSONObject, or -1 for matching.
 * isFaceDetect passes the detect response to isFaceEnable, which accepts only a single, complete,
 * sharp face. isFaceExist runs a search and checks each score against 80. Every endpoint URL is
 * built from HOST, which is read once from the baidu.host system property when the class loads.
 */
package com.aliyun.ext.face;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.ext.util.HttpUtils;
import com.jfinal.kit.StrKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * 百度人脸识别帮助类
 *
 */
@Component
public class FaceApi {

    static Logger logger = LoggerFactory.getLogger(FaceApi.class);

    /**
     * Passed as image_type; isFaceDetect always uses BASE64.
     */
    public static final String IMAGE_TYPE_BASE64 = "BASE64";
    public static final String IMAGE_TYPE_URL = "URL";

    // 百度接口地址，可由系统属性 baidu.host 改指
    private static final String HOST = System.getProperty("baidu.host", "https://aip.baidubce.com");

    // 人脸检测
    private static final String DETECT_URL_V3 = HOST + "/rest/2.0/face/v3/detect";

    // 人脸对比
    private static final String MATCH_URL_V3 = HOST + "/rest/2.0/face/v3/match";

    // 人脸搜索
    private static final String SEARCH_URL_V3 = HOST + "/rest/2.0/face/v3/search";

    /**
     * Adds a face under a user id in GROUP_ID, which makes it findable by searchFace.
     */
    private static final String REGISTER_URL_V3 = HOST + "/rest/2.0/face/v3/faceset/user/add";

    // 组id 注册用户是注册到哪里去，这个后面有用
    
    private static final String GROUP_ID = "ble_public_release";
    
    /**
     * Spring injects this template, which holds the cached token; on an instance created with new
     * it stays null and getAuth cannot run.
     */
    @Autowired
    StringRedisTemplate redisTemplate;

    /**
     * 获取权限token，缓存于redis中
     *
     * @return token
     */
    public String getAuth() {

        // One fixed key, so every instance sharing this Redis reuses the same cached token.
        String tokenKey = "baidu_token";
        String clientId = "YOUR_CLIENT_ID";
        String clientSecret = "YOUR_CLIENT_SECRET";

        // A cached value is returned directly with no HTTP call.
        String token = redisTemplate.opsForValue().get(tokenKey);
        if (StrKit.isBlank(token)) {
            String authHost = HOST + "/oauth/2.0/token?";
            String getAccessTokenUrl = authHost + "grant_type=client_credentials&client_id=" + clientId + "&client_secret="
                    + clientSecret;

            try {
                String resultJson = HttpUtils.get(getAccessTokenUrl);

                JSONObject jsonObject = JSON.parseObject(resultJson);
                // The token is set before the expiry is parsed, so it is returned even if the
                // lines below fail.
                token = jsonObject.getString("access_token");

                //剩余过期秒
                Long expiresIn = jsonObject.getLong("expires_in");
                // Example: expires_in 2592000 caches the token for 2588400 s. If expires_in is
                // absent, unboxing throws; the catch logs it and the token is returned uncached.
                expiresIn = expiresIn - 3600; // 提前一小时到期

                // Lifetimes of 3660 s or less are not cached, so each call fetches a new token.
                if (expiresIn > 60) {
                    redisTemplate.opsForValue().set(tokenKey, token, expiresIn, TimeUnit.SECONDS);
                }

            } catch (Exception e) {
                logger.error("get baidu token failed", e);
            }
        }

        // Any failure during the fetch is logged and not thrown, so this may be null or blank.
        // Callers must check for that.
        return token;
    }

    /**
     * Success is judged only by error_msg being exactly "SUCCESS"; an empty JSONObject fails this
     * check.
     */
    private boolean isResultOk(JSONObject obj) {
        return "SUCCESS".equals(obj.getString("error_msg"));
    }

    /**
     * 检测照片中的人脸信息
     *
     * @param image 图片base64或图片的url
     * @return
     */
    public JSONObject faceRecognize(String image, String imageType) {

        // Without a token, an empty object is returned, which isFaceEnable rejects because it has
        // no error_msg.
        String token = getAuth();
        if (StrKit.isBlank(token)) {
            logger.error("baidu token is null");
            return new JSONObject();
        }

        Map<String, String> map = new HashMap<>();
        map.put("image", image);
        // isFaceEnable reads only quality from these fields.
        map.put("face_field", "age,beauty,expression,face_shape,gender,glasses,landmark,race,quality,eye_status,emotion,face_type,landmark150,landmark72");
        map.put("image_type", imageType);
        // Up to two faces are returned, so that isFaceEnable can reject a photo with more than one.
        map.put("max_face_num", "2");
        map.put("face_type", "LIVE");

        // The token goes in the query string and the fields go as a form body.
        String json = HttpUtils.postFormData(DETECT_URL_V3 + "?access_token=" + token, map);

        return JSON.parseObject(json);
    }

    /**
     * Searches only the single group GROUP_ID, with the same empty-object fallback when there is
     * no token.
     */
    public JSONObject searchFace(String image, String imageType) {
        
        String token = getAuth();
        if (StrKit.isBlank(token)) {
            logger.error("baidu token is null");
            return new JSONObject();
        }

        Map<String, String> map = new HashMap<>();
        map.put("image", image);
        map.put("image_type", imageType);
        map.put("group_id_list", GROUP_ID);

        String json = HttpUtils.postFormData(SEARCH_URL_V3 + "?access_token=" + token, map);

        return JSON.parseObject(json);
    }

    /**
     * True when at least one returned user scores above 80.
     */
    public boolean isFaceExist(String image, String imageType) {

        JSONObject searchResult = searchFace(image, imageType);

        int resultNum = 0;
        // A failed or token-less search leaves resultNum at 0, so the result is false.
        if ("SUCCESS".equals(searchResult.getString("error_msg"))) {

            JSONObject resultObj = searchResult.getJSONObject("result");
            JSONArray userList = resultObj.getJSONArray("user_list");

            for (int i = 0; i < userList.size(); i++) {

                JSONObject faceObj = userList.getJSONObject(i);
                Double score = faceObj.getDouble("score");
                // Strictly greater than 80, while isFaceMatch uses >= 80; a score of exactly 80.0
                // counts as a match but not as an existing face.
                if (score > 80) {
                    resultNum++;
                }

            }

        }

        return resultNum > 0;
    }

    /**
     * 将图片放入人脸库
     *
     * @param image
     * @param imageType
     * @return
     */
    public JSONObject registeFace(String image,
            String imageType,
            String userId) {
        // The registered face becomes a candidate for later searchFace and isFaceExist calls.
        String token = getAuth();
        if (StrKit.isBlank(token)) {
            logger.error("baidu token is null");
            return new JSONObject();
        }

        Map<String, String> map = new HashMap<>();
        map.put("image", image);
        map.put("image_type", imageType);
        map.put("group_id", GROUP_ID);
        map.put("user_id", userId);

        String json = HttpUtils.postFormData(REGISTER_URL_V3 + "?access_token=" + token, map);

        return JSON.parseObject(json);
    }

    /**
     * 比对人脸匹配度
     *
     * @param image1
     * @param image2
     * @return 匹配分数，失败时为-1
     */
    public Double getFaceMatchScore(String image1, String image2, String imageType) {

        // -1 is the sentinel both here and for a non-success response; isFaceMatch(-1) gives
        // false.
        String token = getAuth();
        if (StrKit.isBlank(token)) {
            logger.error("baidu token is null");
            return -1d;
        }

        // The match endpoint takes a JSON array of two image objects, sent as a raw JSON body
        // rather than form data.
        List<Map<String, Object>> images = new ArrayList<>();

        Map<String, Object> map1 = new HashMap<>();
        map1.put("image", image1);
        map1.put("image_type", imageType);

        Map<String, Object> map2 = new HashMap<>();
        map2.put("image", image2);
        map2.put("image_type", imageType);
        // liveness_control is set only on the second image.
        map2.put("liveness_control", "HIGH");

        images.add(map1);
        images.add(map2);

        String json = JSON.toJSONString(images);

        String result = HttpUtils.post(MATCH_URL_V3 + "?access_token=" + token, json);
        
        JSONObject jsonObject= JSON.parseObject(result);

        if (!isResultOk(jsonObject)) {
            logger.error(jsonObject.toJSONString());
            return -1d;
        }
        return jsonObject.getJSONObject("result").getDouble("score");
    }

    /**
     * 判断人脸匹配度是否大于等于80
     *
     * @param score
     * @return
     */
    public boolean isFaceMatch(Double score) {
        if (score == null) {
            return false;
        }

        // Examples: 79.9 gives false, 80.0 gives true, and the -1 failure sentinel gives false.
        return score >= 80;
    }

    /**
     * 图片是否包含合法,唯一的人脸
     *
     * @param imageData
     * @return
     */
    public boolean isFaceDetect(String imageData) {

        JSONObject object = faceRecognize(imageData, IMAGE_TYPE_BASE64);
        return isFaceEnable(object);
    }

    /**
     * Checks run in order: the success flag, the result object, exactly one face, completeness,
     * then blur; the first failure returns false.
     */
    public boolean isFaceEnable(JSONObject object) {

        try {
            //result格式不正确
            if (!isResultOk(object)) {
                logger.error("result is not ok");
                return false;
            }

            JSONObject resultObj = object.getJSONObject("result");

            if (resultObj == null) {
                logger.error("result is null");
                return false;
            }

            // getIntValue gives 0 when face_num is missing. Because detection asks for up to two
            // faces, a two-face photo shows as 2 and is rejected.
            int faceNum = resultObj.getIntValue("face_num");

            //没有识别到人脸，或不止一张人脸
            if (faceNum != 1) {
                logger.error("faceNum is {}", faceNum);
                return false;
            }

            JSONArray facesObj = resultObj.getJSONArray("face_list");
            JSONObject faceObj = facesObj.getJSONObject(0);
            JSONObject qualityObj = faceObj.getJSONObject("quality");

            //非完整的人脸
            int completeness = qualityObj.getIntValue("completeness");
            // Completeness must be exactly 1.
            if (completeness != 1) {
                logger.error("completeness is 0");
                return false;
            }

            double blur = qualityObj.getDouble("blur"); //越接近0，图片质量越好
            // Example: blur 0.3 passes and 0.5 is rejected; a missing blur throws on unboxing and
            // is caught below.
            if (blur > 0.4) {
                logger.error("blur is {}", blur);
                return false;
            }
        } catch (Exception e) {
            // Any parsing failure, such as a missing face_list or quality, yields false instead of
            // propagating.
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
