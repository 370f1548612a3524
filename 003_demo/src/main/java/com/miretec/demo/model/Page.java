/*
 * One page of results: the items of that page and the total count.
 */
package com.miretec.demo.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分页结果：当前页的数据与总数
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Page<T> {
    private List<T> list;
    private long total;
}
