/*
 * Maps a Program to a ProgramDtoImpl holding its id, name and Tempo manager, which
 * TempoUserDtoBuilder converts.
 */
package com.pridedor.program.api;

import com.pridedor.platform.user.api.TempoUserDtoBuilder;
import com.pridedor.team.api.Program;

public final class ProgramDtoBuilder {

    public static ProgramDto from(Program program) {
        // A null program yields null instead of throwing.
        return (program == null) ? null : new ProgramDtoImpl(
                program.getId(),
                program.getName(),
                TempoUserDtoBuilder.from(program.getTempoManager())
        );
    }
}
