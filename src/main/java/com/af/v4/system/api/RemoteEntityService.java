/*
 * Declares the HTTP contract of a remote entity service. Each method is a POST under /entity/ with
 * the entity name in the path and, for some methods, an id in the path. Parameters or rows travel
 * as a JSON string in the request body, and the caller's source name travels in a request header.
 * Results come back wrapped in R, holding a map for single results or a list for multi-row
 * results.
 */
package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;

/**
 * 远程实体服务：其他微服务的实体接口，请求参数为JSON字符串，source 以请求头 from-source 传递
 */
public interface RemoteEntityService {

    /**
     * Header name shared by every method's source parameter, so changing it changes the header the
     * remote side has to read.
     */
    String FROM_SOURCE = "from-source";

    @PostMapping("/entity/delete/{entityName}/{id}")
    R<Map<String, Object>> deleteById(@PathVariable("entityName") String entityName, @PathVariable("id") String id,
                                      @RequestHeader(FROM_SOURCE) String source);

    @PostMapping("/entity/deleteAllByIds/{entityName}")
    R<Map<String, Object>> deleteAllByIds(@PathVariable("entityName") String entityName, @RequestBody String params,
                                          @RequestHeader(FROM_SOURCE) String source);

    @PostMapping("/entity/findAllByIds/{entityName}")
    R<List<Object>> findAllByIds(@PathVariable("entityName") String entityName, @RequestBody String params,
                                 @RequestHeader(FROM_SOURCE) String source);

    /**
     * getCount and deleteById send no request body, only path variables and the header.
     */
    @PostMapping("/entity/getCount/{entityName}")
    R<Map<String, Object>> getCount(@PathVariable("entityName") String entityName,
                                    @RequestHeader(FROM_SOURCE) String source);

    @PostMapping("/entity/findAll/{entityName}")
    R<List<Object>> findAll(@PathVariable("entityName") String entityName, @RequestBody String params,
                            @RequestHeader(FROM_SOURCE) String source);

    /**
     * getById sends the id in the path and a JSON body as well.
     */
    @PostMapping("/entity/getById/{entityName}/{id}")
    R<Map<String, Object>> getById(@PathVariable("entityName") String entityName, @PathVariable("id") String id,
                                   @RequestBody String params, @RequestHeader(FROM_SOURCE) String source);

    @PostMapping("/entity/saveByKey/{entityName}")
    R<Map<String, Object>> saveByKey(@PathVariable("entityName") String entityName, @RequestBody String params,
                                     @RequestHeader(FROM_SOURCE) String source);

    /**
     * save posts one row as a JSON string, while saveBatch posts an array of rows and gets a list
     * back.
     */
    @PostMapping("/entity/save/{entityName}")
    R<Map<String, Object>> save(@PathVariable("entityName") String entityName, @RequestBody String row,
                                @RequestHeader(FROM_SOURCE) String source);

    @PostMapping("/entity/saveBatch/{entityName}")
    R<List<Object>> saveBatch(@PathVariable("entityName") String entityName, @RequestBody String rows,
                              @RequestHeader(FROM_SOURCE) String source);
}
