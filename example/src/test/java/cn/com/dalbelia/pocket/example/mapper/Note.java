package cn.com.dalbelia.pocket.example.mapper;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@TableName("example_note")
public class Note {
    private Long id;
    private String text;
}
