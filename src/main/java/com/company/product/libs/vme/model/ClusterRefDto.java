package com.company.product.libs.vme.model;

/**
 * Reference to the cluster an instance runs on.
 */
public class ClusterRefDto extends RefDto {
}
