/*
 * Serializable set of service commands, holding only the StartDiscover constant.
 */
package com.ixroria.tpms.enums;

import java.io.Serializable;

public enum  ServiceCmdType  implements Serializable {

    StartDiscover
}
