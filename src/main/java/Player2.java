/**
 * Moves and animates a two-slot sprite set: slot 0 is the body that the collision code steers, and
 * slot 1 holds at most one extra effect sprite. update allocates both slots, spawns slot 0 at the
 * origin in action 0 facing right, and leaves slot 1 free. paintAll calls beginFrame for each
 * occupied slot. beginFrame moves the slot by the velocity that animate set. In game state 1 it
 * snaps slot 0 onto floors and under ceilings, switches landing, ledge and fall actions by
 * GameCanvas.heroMode, and turns slot 0 on side contact. The probe helpers sample corners, edge
 * midpoints and wall points of slot 0's box against the tile map, and sound cues are chosen from
 * slot 0's action and frame.
 */
public final class Player2 extends SpriteManager {
    private byte cooldown;

    public Player2(final boolean scanAll) {
        // Passes true so paintAll scans every slot from 0 on each pass and never stops early.
        super(true);
        this.cooldown = 0;
    }

    public final void update() {
        // Allocating frees every slot and resets spriteCount to 0, so the spawn below is placed in
        // slot 0 and spriteCount becomes 1.
        this.allocate(2);
        this.spawnSprite(0, 0, (short)0, (byte)0, (byte)0, false, (byte)0, (byte)0, (byte)0, (byte)0);
        this.setFree(1, true);
        // Restarts action 0 from its first entry, replacing the starting action that spawnSprite
        // took from the type's frame data.
        this.setAnim(0, 0, 0);
        this.setFlipped(0, false);
        this.setVisible(0, true);
    }

    /**
     * paintAll calls this for each occupied slot after animate, so the velocity here is the
     * current entry's delta. Collision runs only in game state 1, and only for slot 0 outside
     * action 3.
     */
    public final void beginFrame(final int index) {
        if (this.isFree(index)) {
            return;
        }
        // Moves before any probe, so every collision check below sees the position after this
        // tick's step.
        this.applyVelocity(index);
        // Collision handling runs only in game state 1; the move above happens in every state.
        if (GameCanvas.gameState == 1) {
            // Only slot 0 is handled here; every touches helper reads slot 0 whatever index was
            // passed.
            if (index == 0 && this.getActionId(0) != 3) {
                // A positive vertical velocity means downward motion and zero means standing; the
                // else branch at the end handles upward motion.
                if (this.getVelocityY(0) >= 0) {
                    if (this.getVelocityY(0) > 0) {
                        if (this.getVelocityX(0) > 0) {
                            // Moving right, the sprite lands if ground is under a bottom corner
                            // while the right wall is clear, under a corner together with the
                            // centre, or under the bottom-left corner alone.
                            if ((!this.touchesRightWall() && (this.touchesBottomLeft() || this.touchesBottomRight())) || ((this.touchesBottomLeft() || this.touchesBottomRight()) && this.touchesBottomCenter()) || this.touchesBottomLeft()) {
                                // Snaps the box bottom to the top of the tile row it reached,
                                // which is the row index times 16 minus anchorY and boxHeight. If
                                // toTileIndex yields 6 for a bottom edge at 100, the bottom moves
                                // up to 96.
                                this.setPosition(0, this.getPosX(0), (TileMap.toTileIndex(this.getPosY(0) + this.getAnchorY(0) + this.getBoxHeight(0)) << 4) - this.getAnchorY(0) - this.getBoxHeight(0));
                                // Landing in action 21 or 22 replaces slot 1 with a type 102
                                // sprite at slot 0's position. Freeing slot 1 first lets the
                                // round-robin search in spawnSprite find it again, because slot 0
                                // is always occupied.
                                if (this.getActionId(0) == 21 || this.getActionId(0) == 22) {
                                    this.setFree(1, true);
                                    this.spawnSprite(this.getPosX(0), this.getPosY(0), (short)102, (byte)4, (byte)0, false, (byte)0, (byte)0, (byte)0, (byte)0);
                                }
                                // The landing action depends on heroMode being 0, 1 or -1; any
                                // other mode keeps the current action.
                                if (GameCanvas.heroMode == 0) {
                                    this.setAnim(0, 6, 0);
                                }
                                else if (GameCanvas.heroMode == 1) {
                                    this.setAnim(0, 20, 0);
                                }
                                else if (GameCanvas.heroMode == -1) {
                                    this.setAnim(0, 14, 0);
                                }
                            }
                        }
                        else if (this.getVelocityX(0) < 0) {
                            // This mirrors the rightward case: the left wall blocks the landing,
                            // and ground under the bottom-right corner alone is enough.
                            if ((!this.touchesLeftWall() && (this.touchesBottomLeft() || this.touchesBottomRight())) || ((this.touchesBottomLeft() || this.touchesBottomRight()) && this.touchesBottomCenter()) || this.touchesBottomRight()) {
                                this.setPosition(0, this.getPosX(0), (TileMap.toTileIndex(this.getPosY(0) + this.getAnchorY(0) + this.getBoxHeight(0)) << 4) - this.getAnchorY(0) - this.getBoxHeight(0));
                                if (this.getActionId(0) == 21 || this.getActionId(0) == 22) {
                                    this.setFree(1, true);
                                    this.spawnSprite(this.getPosX(0), this.getPosY(0), (short)102, (byte)4, (byte)0, false, (byte)0, (byte)0, (byte)0, (byte)0);
                                }
                                if (GameCanvas.heroMode == 0) {
                                    this.setAnim(0, 6, 0);
                                }
                                else if (GameCanvas.heroMode == 1) {
                                    this.setAnim(0, 20, 0);
                                }
                                else if (GameCanvas.heroMode == -1) {
                                    this.setAnim(0, 14, 0);
                                }
                            }
                        }
                        else if ((!this.touchesLeftWall() && this.touchesBottomLeft()) || (!this.touchesRightWall() && this.touchesBottomRight()) || (this.touchesBottomCenter() && (this.touchesBottomLeft() || this.touchesBottomRight()))) {
                            // With no horizontal motion, a bottom corner counts only when the wall
                            // on its own side is clear, or when the centre is also on ground.
                            this.setPosition(0, this.getPosX(0), (TileMap.toTileIndex(this.getPosY(0) + this.getAnchorY(0) + this.getBoxHeight(0)) << 4) - this.getAnchorY(0) - this.getBoxHeight(0));
                            if (this.getActionId(0) == 21 || this.getActionId(0) == 22) {
                                this.setFree(1, true);
                                this.spawnSprite(this.getPosX(0), this.getPosY(0), (short)102, (byte)4, (byte)0, false, (byte)0, (byte)0, (byte)0, (byte)0);
                            }
                            if (GameCanvas.heroMode == 0) {
                                this.setAnim(0, 6, 0);
                            }
                            else if (GameCanvas.heroMode == 1) {
                                this.setAnim(0, 20, 0);
                            }
                            else if (GameCanvas.heroMode == -1) {
                                this.setAnim(0, 14, 0);
                            }
                        }
                    }
                    else if (Creature.selectedIndex == -1) {
                        // Standing still with Creature.selectedIndex at -1, stepping past a ledge
                        // on the side of motion switches actions 1, 14 and 12 to 4, 15 and 18.
                        if (this.getVelocityX(0) < 0) {
                            if (!this.touchesBottomLeft()) {
                                if (this.getActionId(0) == 1) {
                                    this.setAnim(0, 4, 0);
                                }
                                else if (this.getActionId(0) == 14) {
                                    this.setAnim(0, 15, 0);
                                }
                                else if (this.getActionId(0) == 12) {
                                    this.setAnim(0, 18, 0);
                                }
                            }
                        }
                        else if (this.getVelocityX(0) > 0) {
                            if (!this.touchesBottomRight()) {
                                if (this.getActionId(0) == 1) {
                                    this.setAnim(0, 4, 0);
                                }
                                else if (this.getActionId(0) == 14) {
                                    this.setAnim(0, 15, 0);
                                }
                                else if (this.getActionId(0) == 12) {
                                    this.setAnim(0, 18, 0);
                                }
                            }
                        }
                        else {
                            // At frame 64 with no horizontal motion, the sprite turns away from an
                            // edge. It faces left when nothing is under the bottom-right corner;
                            // otherwise it faces right when nothing is under the bottom-left
                            // corner.
                            if (this.getFrameNumber(0) == 64) {
                                if (!this.touchesBottomRight()) {
                                    this.setFlipped(0, true);
                                }
                                else if (!this.touchesBottomLeft()) {
                                    this.setFlipped(0, false);
                                }
                            }
                            // When nothing is under any of the three bottom points and the action
                            // is not 26, a fall action starts: 5, 19 or 27 by heroMode.
                            if (this.getActionId(0) != 26 && !this.touchesBottomRight() && !this.touchesBottomLeft() && !this.touchesBottomCenter()) {
                                if (GameCanvas.heroMode == 0) {
                                    this.setAnim(0, 5, 0);
                                }
                                else if (GameCanvas.heroMode == 1) {
                                    this.setAnim(0, 19, 0);
                                }
                                else if (GameCanvas.heroMode == -1) {
                                    this.setAnim(0, 27, 0);
                                }
                            }
                        }
                    }
                }
                else {
                    // Moving upward, a head contact pushes the box down so its top sits at the
                    // start of the next tile row.
                    if (this.getVelocityX(0) > 0) {
                        if ((this.touchesTopCenter() && this.touchesTopRight()) || (!this.touchesRightWall() && (this.touchesTopLeft() || this.touchesTopRight()))) {
                            // The tile row of the top edge times 16, plus 16, gives the row below,
                            // and subtracting anchorY puts the box top there. Row 3 puts the top
                            // at 64.
                            this.setPosition(0, this.getPosX(0), (TileMap.toTileIndex(this.getPosY(0) + this.getAnchorY(0)) << 4) + 16 - this.getAnchorY(0));
                        }
                    }
                    else if (this.getVelocityX(0) < 0) {
                        if ((this.touchesTopLeft() && this.touchesTopCenter()) || (!this.touchesLeftWall() && (this.touchesTopLeft() || this.touchesTopRight()))) {
                            this.setPosition(0, this.getPosX(0), (TileMap.toTileIndex(this.getPosY(0) + this.getAnchorY(0)) << 4) + 16 - this.getAnchorY(0));
                        }
                    }
                    else if (this.touchesTopCenter() || (!this.touchesLeftWall() && this.touchesTopLeft()) || (!this.touchesRightWall() && this.touchesTopRight())) {
                        this.setPosition(0, this.getPosX(0), (TileMap.toTileIndex(this.getPosY(0) + this.getAnchorY(0)) << 4) + 16 - this.getAnchorY(0));
                    }
                }
                // This runs for any vertical velocity. Contact on the side of motion, at the top
                // corner, at the point one pixel above the bottom, or at the wall probes turns the
                // sprite to face away from that side.
                if (this.getVelocityX(0) < 0) {
                    if (!this.touchesTopLeft()) {
                        if (isSolidAt(this.getPosX(0) + this.getAnchorX(0), this.getPosY(0) + this.getAnchorY(0) + this.getBoxHeight(0) - 1) || this.touchesLeftWall()) {
                            this.setFlipped(0, false);
                        }
                    }
                    else {
                        this.setFlipped(0, false);
                    }
                }
                else if (this.getVelocityX(0) > 0) {
                    if (!this.touchesTopRight()) {
                        if (isSolidAt(this.getPosX(0) + this.getAnchorX(0) + this.getBoxWidth(0), this.getPosY(0) + this.getAnchorY(0) + this.getBoxHeight(0) - 1) || this.touchesRightWall()) {
                            this.setFlipped(0, true);
                        }
                    }
                    else {
                        this.setFlipped(0, true);
                    }
                }
                // A nonzero cooldown counts up once per call and returns to 0 after passing 40; at
                // 0 it stays where it is.
                if (this.cooldown > 0) {
                    ++this.cooldown;
                    if (this.cooldown > 40) {
                        this.cooldown = 0;
                    }
                }
            }
            else if (this.getFrameNumber(1) == 10) {
                // This branch is reached for slot 1, or for slot 0 in action 3. Slot 1 is freed
                // when it shows frame 10, and it plays sound 2 when it shows frame 7.
                this.setFree(1, true);
            }
            else if (this.getFrameNumber(1) == 7) {
                GameUtil.playSound(2);
            }
        }
        // This reads slot 0 whatever index is passed, so it fires once per occupied slot in a
        // paint pass. The first match wins: frames 8, 45 and 47 reach playSound(1) for any action
        // except 21 and 26, ahead of the action 4 and 15 checks.
        if (this.getActionId(0) == 21) {
            if (this.getFrameNumber(0) == 72) {
                GameUtil.playSound(3);
            }
        }
        else if (this.getActionId(0) == 26) {
            if (this.getFrameNumber(0) == 28) {
                GameUtil.playSound(4);
            }
        }
        else if (this.getFrameNumber(0) == 8 || this.getFrameNumber(0) == 45 || this.getFrameNumber(0) == 47) {
            GameUtil.playSound(1);
        }
        else if (this.getActionId(0) == 4) {
            if (this.getFrameNumber(0) == 18) {
                GameUtil.playSound(0);
            }
        }
        else if (this.getActionId(0) == 15) {
            if (this.getFrameNumber(0) == 63) {
                GameUtil.playSound(6);
            }
        }
        else if (this.getFrameNumber(0) == 22 || this.getFrameNumber(0) == 59) {
            GameUtil.playSound(11);
        }
        else if (this.getFrameNumber(0) == 53) {
            GameUtil.playSound(9);
        }
    }

    /**
     * The box left edge is posX plus anchorX, which getAnchorX mirrors when facing left; the top
     * edge is posY plus anchorY.
     */
    private boolean touchesTopLeft() {
        return isSolidAt(this.getPosX(0) + this.getAnchorX(0), this.getPosY(0) + this.getAnchorY(0));
    }

    private boolean touchesBottomLeft() {
        return isSolidAt(this.getPosX(0) + this.getAnchorX(0), this.getPosY(0) + this.getAnchorY(0) + this.getBoxHeight(0));
    }

    /**
     * The right-side probes add boxWidth to the left edge.
     */
    private boolean touchesTopRight() {
        return isSolidAt(this.getPosX(0) + this.getAnchorX(0) + this.getBoxWidth(0), this.getPosY(0) + this.getAnchorY(0));
    }

    private boolean touchesBottomRight() {
        return isSolidAt(this.getPosX(0) + this.getAnchorX(0) + this.getBoxWidth(0), this.getPosY(0) + this.getAnchorY(0) + this.getBoxHeight(0));
    }

    /**
     * Wall probes sit on the side edge 8 pixels in from the top and the bottom, away from the
     * corners that the floor and ceiling probes use.
     */
    private boolean touchesLeftWall() {
        return isSolidAt(this.getPosX(0) + this.getAnchorX(0), this.getPosY(0) + this.getAnchorY(0) + this.getBoxHeight(0) - 8) || isSolidAt(this.getPosX(0) + this.getAnchorX(0), this.getPosY(0) + this.getAnchorY(0) + 8);
    }

    private boolean touchesRightWall() {
        return isSolidAt(this.getPosX(0) + this.getAnchorX(0) + this.getBoxWidth(0), this.getPosY(0) + this.getAnchorY(0) + this.getBoxHeight(0) - 8) || isSolidAt(this.getPosX(0) + this.getAnchorX(0) + this.getBoxWidth(0), this.getPosY(0) + this.getAnchorY(0) + 8);
    }

    /**
     * Centre probes sample the middle of the top or bottom edge, and boxWidth / 2 uses integer
     * division.
     */
    private boolean touchesTopCenter() {
        return isSolidAt(this.getPosX(0) + this.getAnchorX(0) + this.getBoxWidth(0) / 2, this.getPosY(0) + this.getAnchorY(0));
    }

    private boolean touchesBottomCenter() {
        return isSolidAt(this.getPosX(0) + this.getAnchorX(0) + this.getBoxWidth(0) / 2, this.getPosY(0) + this.getAnchorY(0) + this.getBoxHeight(0));
    }

    // Points above the map that lie within its horizontal range are never solid.
    private static boolean isSolidAt(final int x, final int y) {
        // Only a TileMap collision value of 1 counts as solid.
        return (y >= 0 || x >= 720 || x <= 0) && TileMap.getCollision(x, y) == 1;
    }
}
