/*
 * Stand-in for the host platform's operation message: which record failed and why.
 */
package kd.bos.entity.operate.result;

/**
 * One error or validation message of an operation.
 */
public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
