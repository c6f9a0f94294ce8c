/*
 * Fixed set of primary key generation modes, with no fields or behavior.
 */
package com.af.v4.system.common.jpa.enums;

/**
 * 主键生成方式
 */
public enum IDTypeEnum {
    ID_GUID,
    ID_SEQ,
    ID_ASSIGNED,
    ID_FOREIGNER,
    ID_AUTO
}
