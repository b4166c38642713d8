/*
 * Holds paging input from a request, defaulting to page 1 with 10 rows, and turns it into a row
 * offset or a MyBatis-Plus Page. The ordered variant passes each sort item through the injection
 * check before adding it to the Page.
 */
package cn.com.dalbelia.pocket.support.dal.page;

import cn.com.dalbelia.pocket.support.dal.kit.sqlInjectKit;

import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Arrays;

@ApiModel
public class PageDTO implements Serializable {
  @ApiModelProperty(value = "当前页码 默认：1", example = "1")
  private Integer page = 1;
  @ApiModelProperty(value = "每页大小 默认：10", example = "10")
  private Integer pageSize = 10;

  public Integer getPage() {
    return page;
  }

  public void setPage(Integer page) {
    // Null, zero or negative values are ignored, so the page keeps its previous value.
    if (page != null && page > 0) {
      this.page = page;
    }
  }

  public Integer getPageSize() {
    return pageSize;
  }

  public void setPageSize(Integer pageSize) {
    // Only 0 to 5000 inclusive is accepted; anything else leaves the current size unchanged.
    if (pageSize != null && pageSize <= 5000 && pageSize >= 0) {
      this.pageSize = pageSize;
    }
  }

  //游标
  public int countOffset() {
    // For example, page 3 with pageSize 10 gives (3 - 1) * 10 = 20.
    return page >= 1 ? (page - 1) * pageSize : 0;
  }

  //构建page对象 排序=空
  public <T> Page<T> buildPage() {
    return new Page<T>(getPage(), getPageSize());
  }

  //构建page对象 自定义排序
  public <T> Page<T> buildPage(OrderItem... items) {
    sqlInjectCheck(items);
    return new Page<T>(getPage(), getPageSize()).addOrder(items);
  }

  public void sqlInjectCheck(OrderItem... items) {
    // Each item's toString goes to sqlInjectKit.sqlInject in order; with no items nothing is
    // checked.
    Arrays.stream(items)
        .map(i -> i.toString())
        .forEachOrdered(i -> sqlInjectKit.sqlInject(i));
  }

  @Override
  public String toString() {
    return "PageDTO(page=" + this.getPage() + ", pageSize=" + this.getPageSize() + ")";
  }
}
