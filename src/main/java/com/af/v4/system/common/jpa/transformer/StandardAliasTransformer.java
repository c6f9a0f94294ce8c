/*
 * Turns each Hibernate result tuple into a JSONObject keyed by column alias; one shared instance
 * serves all queries, since the class holds no state.
 */
package com.af.v4.system.common.jpa.transformer;

import org.hibernate.query.TupleTransformer;
import org.json.JSONObject;

/**
 * 将查询结果的每一行转换为 列别名 -> 值 的JSONObject
 */
public class StandardAliasTransformer implements TupleTransformer<JSONObject> {

    public static final StandardAliasTransformer INSTANCE = new StandardAliasTransformer();

    @Override
    public JSONObject transformTuple(Object[] tuple, String[] aliases) {
        JSONObject row = new JSONObject();
        for (int i = 0; i < tuple.length; i++) {
            // Nulls become JSONObject.NULL so the key stays present in the row; aliases must cover
            // every tuple position, and a repeated alias keeps the last value.
            row.put(aliases[i], tuple[i] == null ? JSONObject.NULL : tuple[i]);
        }
        return row;
    }
}
