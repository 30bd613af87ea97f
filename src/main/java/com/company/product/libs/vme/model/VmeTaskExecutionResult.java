/*
 * Mutable result of a task run, whose Lombok setters return this so several values can be set in
 * one chained expression.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Accessors(chain = true)
public class VmeTaskExecutionResult {
  @Setter
  private State state = State.UNKNOWN;
  @Setter
  private Long processId;
  @Setter
  private String jobStatus;
  @Setter
  private String processStatus;
  @Setter
  private String output;
  @Setter
  private String error;
  @Setter
  private String message;

  public enum State {
    QUEUED, RUNNING, SUCCESS, FAILED, UNKNOWN;

    /**
     * Only SUCCESS and FAILED end a task; QUEUED, RUNNING and UNKNOWN return false.
     */
    public boolean isTerminal() {
      return this == SUCCESS || this == FAILED;
    }
  }
}
