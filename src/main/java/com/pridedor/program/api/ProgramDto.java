/*
 * Read-only view of a program: its numeric id, its name and a manager that may be null.
 */
package com.pridedor.program.api;

import com.pridedor.platform.user.api.UserDto;

import javax.annotation.Nullable;

public interface ProgramDto {
    int getId();
    String getName();
    @Nullable
    UserDto getManager();
}
