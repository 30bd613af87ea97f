package com.company.product.libs.vme.model;

/**
 * Reference to a server's parent server.
 */
public class ServerRefDto extends RefDto {
}
