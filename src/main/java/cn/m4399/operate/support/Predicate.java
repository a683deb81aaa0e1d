/*
 * A single-method test on one value, used to choose which items a filter keeps.
 */
package cn.m4399.operate.support;

/**
 * A test on one item, for filters.
 */
public interface Predicate<T> {
    boolean test(T t);
}
