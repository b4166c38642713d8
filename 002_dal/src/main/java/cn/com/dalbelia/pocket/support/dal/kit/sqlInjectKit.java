package cn.com.dalbelia.pocket.support.dal.kit;

import cn.com.dalbelia.pocket.support.core.exception.BusinessException;

import java.util.regex.Pattern;

/**
 * Refuses text that carries SQL beside a column name: a statement separator, a comment or an SQL
 * keyword as a whole word. Column names such as create_time or update_time pass.
 */
public class sqlInjectKit {

  private static final Pattern SQL_PATTERN = Pattern.compile(
      "[;#]|--|/\\*|\\b(select|insert|update|delete|drop|truncate|alter|create|exec|execute|union|and|or|sleep|benchmark)\\b",
      Pattern.CASE_INSENSITIVE);

  public static void sqlInject(String text) {
    if (text != null && SQL_PATTERN.matcher(text).find()) {
      throw new BusinessException("排序参数含有非法SQL: " + text);
    }
  }
}
