package com.af.v4.system.common.core.proxy.jpa;

/**
 * 持久服务代理
 */
public interface IEntityServiceProxy {
}
