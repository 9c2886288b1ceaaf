/*
 * Plain enum constants with no code; each is identified by its name.
 */
package kd.fi.pa.enums;

/**
 * 执行模式：执行、调整、冲销
 */
public enum ExecutionModeEnum {
    execute,
    adjust,
    writeOff
}
