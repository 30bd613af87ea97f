package com.company.product.libs.vme.model;

/**
 * Resource pool of a zone.
 */
public class ResourcePoolDto extends RefDto {
}
