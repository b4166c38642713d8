package cn.com.dalbelia.pocket.support.dal.page;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a query's result: the total row count and the page's rows. The rows are copied
 * into a list of its own, so later pages may be appended to it.
 */
public class PageVO<T> implements Serializable {

  private final Long total;
  private final List<T> rows;

  public PageVO(Long total, List<T> rows) {
    this.total = total;
    this.rows = new ArrayList<>(rows);
  }

  public Long getTotal() {
    return total;
  }

  public List<T> getRows() {
    return rows;
  }
}
