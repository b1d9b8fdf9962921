/*
 * One page of rows and the total row count across all pages.
 */
package com.dorlerex.common.core.common.core.page;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class TableDataInfo {
    private List<?> rows;
    private long total;
}
