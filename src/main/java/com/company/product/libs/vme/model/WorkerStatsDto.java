/*
 * Mutable holder for a worker's storage, memory and CPU figures, with Lombok accessors and a
 * toString that prints every field.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class WorkerStatsDto {
  private Long usedStorage;
  private Long maxStorage;
  private Long usedMemory;
  private Long maxMemory;
  private Long reservedMemory;
  private Long hostReservedMemory;
  private Double usedCpu;
  private Double cpuUsage;
  private Double cpuUsagePeak;
  private Double cpuUsageAvg;
}
