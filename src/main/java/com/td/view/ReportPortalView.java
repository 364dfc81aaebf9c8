package com.td.view;

import com.td.list.report_shop_list;

/**
 * The home grid's report tile: the report tree at its root, with the main report search.
 */
public class ReportPortalView extends report_shop_list {
}
