package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 模型数据行与其明细：the ids of the details summarised into one model row, in the order queried
 */
public class ModelTableSummaryDetailMappingDTO implements Serializable {

    private static final long serialVersionUID = 2838114095217753031L;

    private final List<Long> detailIds;

    public ModelTableSummaryDetailMappingDTO(List<Long> detailIds) {
        this.detailIds = detailIds;
    }

    public List<Long> getDetailIds() {
        return detailIds;
    }
}
