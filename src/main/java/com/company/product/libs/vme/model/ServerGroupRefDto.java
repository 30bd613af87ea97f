package com.company.product.libs.vme.model;

/**
 * Reference to the server group (cluster) a server belongs to.
 */
public class ServerGroupRefDto extends RefDto {
}
