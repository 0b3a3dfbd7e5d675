package com.huawei.haf.process.extractor;

/**
 * 语法树处理用到通用接口
 *
 * @param <T> 返回类型
 */
public interface Extractor<T> {
    /**
     * Runs one extraction step over the syntax tree and returns its result.
     */
    T collect();
}
