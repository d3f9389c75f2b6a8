/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.dto;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** Invoice header: the fields the app reads, and the others kept as read. */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class HeaderDto {
    private String taxid;
    private Long indatim;
    private Long indati2m;
    private Integer inty;
    private String inno;
    private Integer ins;
    private Integer tob;
    private String bid;
    private String tinb;
    private String bpc;
    private Long tbill;
    private Integer setm;
    private Long insp;

    @JsonAnySetter
    @Getter(onMethod_ = @JsonAnyGetter)
    @Builder.Default
    private Map<String, Object> other = new LinkedHashMap<>();
}
