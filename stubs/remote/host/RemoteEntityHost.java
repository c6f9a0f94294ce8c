/*
 * Answers each remote entity request by calling the local EntityService, parsing its JSON string
 * arguments, and wrapping the result with code 200 and a success message. The source argument is
 * not read by any method.
 */
package remote.host;

import com.af.v4.system.api.RemoteEntityService;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.jpa.service.EntityService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.bind.annotation.RestController;

/**
 * 替身（stand-in）：另一个微服务（宿主）的实体接口。真实环境中它运行在另一台主机上，本机没有；
 * 这里以本项目的 EntityService 在数据库上完成同样的工作，供 RemoteEntityService 经 OpenFeign 调用。
 * 它不是库自身的Bean（不在 com.af.v4 包下），由测试或运行方 @Import。
 * 请求映射与参数注解继承自 RemoteEntityService 接口。
 */
@RestController
public class RemoteEntityHost implements RemoteEntityService {

    private final EntityService entityService;

    public RemoteEntityHost(EntityService entityService) {
        this.entityService = entityService;
    }

    private static <T> R<T> ok(T data) {
        R<T> result = new R<>();
        result.setCode(200);
        result.setMsg("操作成功");
        result.setData(data);
        return result;
    }

    private static Map<String, Object> affected(Integer rows) {
        Map<String, Object> data = new HashMap<>();
        data.put("affected", rows);
        return data;
    }

    @Override
    public R<Map<String, Object>> deleteById(String entityName, String id, String source) {
        return ok(affected(entityService.delete(entityName, id)));
    }

    @Override
    public R<Map<String, Object>> deleteAllByIds(String entityName, String params, String source) {
        return ok(affected(entityService.deleteAllByIds(entityName, new JSONObject(params).getJSONArray("ids"))));
    }

    @Override
    public R<List<Object>> findAllByIds(String entityName, String params, String source) {
        JSONObject json = new JSONObject(params);
        return ok(entityService.findAllByIds(json.optString("columns", "*"), entityName, json.getJSONArray("ids")).toList());
    }

    @Override
    public R<Map<String, Object>> getCount(String entityName, String source) {
        Map<String, Object> data = new HashMap<>();
        data.put("count", entityService.getCount(entityName));
        return ok(data);
    }

    @Override
    public R<List<Object>> findAll(String entityName, String params, String source) {
        return ok(entityService.findAll(new JSONObject(params).optString("columns", "*"), entityName).toList());
    }

    @Override
    public R<Map<String, Object>> getById(String entityName, String id, String params, String source) {
        JSONObject row = entityService.getById(new JSONObject(params).optString("columns", "*"), entityName, id);
        return ok(row == null ? null : row.toMap());
    }

    @Override
    public R<Map<String, Object>> saveByKey(String entityName, String params, String source) {
        JSONObject json = new JSONObject(params);
        return ok(entityService.saveByKey(entityName, json.getJSONObject("entity"), json.getJSONArray("keyArray"),
                json.optBoolean("isCover", true)).toMap());
    }

    @Override
    public R<Map<String, Object>> save(String entityName, String row, String source) {
        return ok(entityService.partialSave(entityName, new JSONObject(row)).toMap());
    }

    @Override
    public R<List<Object>> saveBatch(String entityName, String rows, String source) {
        return ok(entityService.partialSave(entityName, new JSONArray(rows)).toList());
    }
}
