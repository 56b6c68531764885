-- Dictionary database shipped as src/main/assets/database.db (built by build/make_database.py).
--
-- The app never creates these tables: on first start AppDatabaseHelper copies database.db to
-- databases/dictionary66 and compares PRAGMA user_version with the integer resource
-- databaseVersion. Raise both together when the content changes; a newer file that renumbers
-- items must also carry a table ids_convettor (oldid, newid) for the user data.
--
-- Dates are epoch seconds. The user tables (favorite, history, bookmarks, bookmark_items, note,
-- edit, items_from_user) ship empty; triggers keep items_info.ii_fav, ii_note, ii_edited and
-- ii_added in step with them.

PRAGMA encoding = 'UTF-8';

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata (locale) VALUES ('en_US');

-- ---------------------------------------------------------------------------------------------
-- Dictionary tables
-- ---------------------------------------------------------------------------------------------

-- One row per headword.
CREATE TABLE items_info (
    ii_i_id       INTEGER PRIMARY KEY,           -- item id (also items.i_id, search_items.docid)
    ii_i_title    TEXT    NOT NULL,              -- headword as shown
    ii_lang       INTEGER NOT NULL DEFAULT 0,    -- 0 first language, 1 second language
    ii_fav        INTEGER NOT NULL DEFAULT 0,    -- 1 when in favorite (trigger)
    ii_note       INTEGER NOT NULL DEFAULT 0,    -- 1 when it has a note (trigger)
    ii_edited     INTEGER NOT NULL DEFAULT 0,    -- 1 when it has an edit (trigger)
    ii_added      INTEGER NOT NULL DEFAULT 0,    -- 1 when added by the user (trigger)
    ii_col_int_2  INTEGER,                       -- category id (category.c_id)
    ii_col_text_1 TEXT                           -- start marker + normalized title, for LIKE search
);
CREATE INDEX items_info_title ON items_info (ii_i_title);
CREATE INDEX items_info_search_text ON items_info (ii_col_text_1);
CREATE INDEX items_info_category ON items_info (ii_col_int_2);

-- Description of each headword: UTF-8 HTML (gzip only when the resource compressor_support is true).
CREATE TABLE items (
    i_id   INTEGER PRIMARY KEY,                  -- = items_info.ii_i_id
    i_body BLOB
);

-- Full-text index of the titles: start marker, each character of the normalized title followed
-- by a space, end marker. docid = search_i_id = items_info.ii_i_id.
CREATE VIRTUAL TABLE search_items USING fts4 (search_i_id, i_title, notindexed=search_i_id);

-- Categories; c_p_id 0 is the root. The items of a category with subcategories are those whose
-- category has c_index_1 strictly between its c_index_1 and c_index_2.
CREATE TABLE category (
    c_id         INTEGER PRIMARY KEY,
    c_p_id       INTEGER NOT NULL DEFAULT 0,     -- parent category id
    c_title      TEXT    NOT NULL,
    c_s_title    TEXT,                           -- normalized title for search
    c_icon       INTEGER NOT NULL DEFAULT 0,     -- 1 when the category has its own icon
    c_index_1    INTEGER NOT NULL DEFAULT 0,     -- display order / range start
    c_index_2    INTEGER NOT NULL DEFAULT 0,     -- range end
    c_i_count    INTEGER NOT NULL DEFAULT 0,     -- number of items
    c_f_count    INTEGER NOT NULL DEFAULT 0,     -- number of favorites (not maintained)
    c_is_new     INTEGER NOT NULL DEFAULT 0,
    c_is_updated INTEGER NOT NULL DEFAULT 0,
    c_col_3      INTEGER NOT NULL DEFAULT 0      -- 1 when made by the user
);

-- ---------------------------------------------------------------------------------------------
-- User tables (empty when shipped)
-- ---------------------------------------------------------------------------------------------

CREATE TABLE favorite (
    f_id           INTEGER PRIMARY KEY,
    f_i_id         INTEGER,
    f_created_date INTEGER NOT NULL DEFAULT (strftime('%s', 'now'))
);
CREATE INDEX favorite_item ON favorite (f_i_id);

CREATE TABLE history (
    hi_id           INTEGER PRIMARY KEY,
    hi_i_id         INTEGER,
    hi_created_date INTEGER NOT NULL DEFAULT (strftime('%s', 'now')),
    hi_updated_date INTEGER NOT NULL DEFAULT (strftime('%s', 'now'))
);
CREATE INDEX history_item ON history (hi_i_id);

CREATE TABLE bookmarks (
    b_id           INTEGER PRIMARY KEY,
    b_title        TEXT,
    b_color        INTEGER NOT NULL DEFAULT 0,
    b_created_date INTEGER NOT NULL DEFAULT (strftime('%s', 'now')),
    b_updated_date INTEGER NOT NULL DEFAULT (strftime('%s', 'now'))
);

CREATE TABLE bookmark_items (
    bi_id           INTEGER PRIMARY KEY,
    bi_b_id         INTEGER,                     -- bookmarks.b_id
    bi_i_id         INTEGER,                     -- items_info.ii_i_id
    bi_created_date INTEGER NOT NULL DEFAULT (strftime('%s', 'now'))
);
CREATE INDEX bookmark_items_bookmark ON bookmark_items (bi_b_id, bi_i_id);
CREATE INDEX bookmark_items_item ON bookmark_items (bi_i_id);

CREATE TABLE note (
    n_id           INTEGER PRIMARY KEY,
    n_i_id         INTEGER,
    n_note         TEXT,
    n_position     INTEGER NOT NULL DEFAULT 0,
    n_created_date INTEGER NOT NULL DEFAULT (strftime('%s', 'now')),
    n_updated_date INTEGER NOT NULL DEFAULT (strftime('%s', 'now'))
);
CREATE INDEX note_item ON note (n_i_id);

-- The user's own description of an item, one per item (UTF-8 HTML as BLOB).
CREATE TABLE edit (
    e_i_id         INTEGER PRIMARY KEY,
    e_desc         BLOB,
    e_updated_date INTEGER NOT NULL DEFAULT (strftime('%s', 'now'))
);

-- Words added by the user; iu_s_title is the search_items form of the title.
CREATE TABLE items_from_user (
    iu_i_id    INTEGER PRIMARY KEY,
    iu_lang    INTEGER NOT NULL DEFAULT 0,
    iu_title   TEXT,
    iu_s_title TEXT,
    iu_body    BLOB
);

-- ---------------------------------------------------------------------------------------------
-- Triggers
-- ---------------------------------------------------------------------------------------------

-- ii_fav follows favorite.
CREATE TRIGGER favorite_insert AFTER INSERT ON favorite BEGIN
    UPDATE items_info SET ii_fav = 1 WHERE ii_i_id = new.f_i_id;
END;
CREATE TRIGGER favorite_delete AFTER DELETE ON favorite BEGIN
    UPDATE items_info SET ii_fav = EXISTS (SELECT 1 FROM favorite WHERE f_i_id = ii_i_id)
    WHERE ii_i_id = old.f_i_id;
END;
CREATE TRIGGER favorite_update AFTER UPDATE OF f_i_id ON favorite BEGIN
    UPDATE items_info SET ii_fav = EXISTS (SELECT 1 FROM favorite WHERE f_i_id = ii_i_id)
    WHERE ii_i_id IN (old.f_i_id, new.f_i_id);
END;

-- ii_note follows note.
CREATE TRIGGER note_insert AFTER INSERT ON note BEGIN
    UPDATE items_info SET ii_note = 1 WHERE ii_i_id = new.n_i_id;
END;
CREATE TRIGGER note_delete AFTER DELETE ON note BEGIN
    UPDATE items_info SET ii_note = EXISTS (SELECT 1 FROM note WHERE n_i_id = ii_i_id)
    WHERE ii_i_id = old.n_i_id;
END;
CREATE TRIGGER note_update AFTER UPDATE OF n_i_id ON note BEGIN
    UPDATE items_info SET ii_note = EXISTS (SELECT 1 FROM note WHERE n_i_id = ii_i_id)
    WHERE ii_i_id IN (old.n_i_id, new.n_i_id);
END;

-- ii_edited follows edit.
CREATE TRIGGER edit_insert AFTER INSERT ON edit BEGIN
    UPDATE items_info SET ii_edited = 1 WHERE ii_i_id = new.e_i_id;
END;
CREATE TRIGGER edit_delete AFTER DELETE ON edit BEGIN
    UPDATE items_info SET ii_edited = 0 WHERE ii_i_id = old.e_i_id;
END;
CREATE TRIGGER edit_update AFTER UPDATE OF e_i_id ON edit BEGIN
    UPDATE items_info SET ii_edited = EXISTS (SELECT 1 FROM edit WHERE e_i_id = ii_i_id)
    WHERE ii_i_id IN (old.e_i_id, new.e_i_id);
END;

-- A word added by the user becomes an item like the shipped ones (ii_added = 1): items_info,
-- items and search_items rows with its id. ii_col_text_1 is rebuilt from iu_s_title: after the
-- start marker, three spaces stand for a space of the title (char(1) holds it meanwhile), the
-- other spaces separate the characters, then the end marker is dropped. A title not in that form
-- falls back to the start marker + the lower-cased title.
CREATE TRIGGER items_from_user_insert AFTER INSERT ON items_from_user BEGIN
    INSERT OR REPLACE INTO items_info (ii_i_id, ii_i_title, ii_lang, ii_added, ii_col_text_1)
    VALUES (new.iu_i_id, new.iu_title, coalesce(new.iu_lang, 0), 1,
            CASE WHEN substr(new.iu_s_title, 1, 2) = 'ǂ '
                 THEN 'ǂ ' || replace(replace(replace(replace(substr(new.iu_s_title, 3),
                                  '   ', char(1)), ' ', ''), char(1), ' '), 'ǁ', '')
                 ELSE 'ǂ ' || lower(new.iu_title) END);
    INSERT OR REPLACE INTO items (i_id, i_body) VALUES (new.iu_i_id, new.iu_body);
    DELETE FROM search_items WHERE docid = new.iu_i_id;
    INSERT INTO search_items (docid, search_i_id, i_title)
    VALUES (new.iu_i_id, new.iu_i_id, new.iu_s_title);
END;

-- Deleting an item removes its description, search row, user word and user data.
CREATE TRIGGER items_info_delete AFTER DELETE ON items_info BEGIN
    DELETE FROM items WHERE i_id = old.ii_i_id;
    DELETE FROM search_items WHERE docid = old.ii_i_id;
    DELETE FROM items_from_user WHERE iu_i_id = old.ii_i_id;
    DELETE FROM favorite WHERE f_i_id = old.ii_i_id;
    DELETE FROM note WHERE n_i_id = old.ii_i_id;
    DELETE FROM edit WHERE e_i_id = old.ii_i_id;
    DELETE FROM history WHERE hi_i_id = old.ii_i_id;
    DELETE FROM bookmark_items WHERE bi_i_id = old.ii_i_id;
END;

-- Deleting a bookmark removes its entries.
CREATE TRIGGER bookmarks_delete AFTER DELETE ON bookmarks BEGIN
    DELETE FROM bookmark_items WHERE bi_b_id = old.b_id;
END;

-- ---------------------------------------------------------------------------------------------
-- Content: a small English-Spanish dictionary.
-- ii_lang 0 = English (first language), 1 = Spanish (second language). Ids 1-28 are the English
-- headwords and 29-56 the Spanish ones, each in alphabetical order of the normalized title.
-- ii_col_int_2 is the category id. ii_col_text_1 = start marker + normalized title, and
-- search_items.i_title = start marker + each character of the normalized title followed by a
-- space + end marker (normalized = accents removed, lower case). The start marker is U+01C2
-- followed by a space, the end marker U+01C1; search_items.docid = search_i_id = ii_i_id.
-- ---------------------------------------------------------------------------------------------

-- Categories (top level: c_p_id 0 is the root). c_i_count is filled at the end of the script.
INSERT INTO category (c_id, c_p_id, c_title, c_s_title, c_icon, c_index_1, c_index_2, c_is_new, c_is_updated, c_col_3) VALUES
    (1, 0, 'Animals / Animales', 'animals / animales', 0, 1, 1, 0, 0, 0),
    (2, 0, 'Food / Comida', 'food / comida', 0, 2, 2, 0, 0, 0),
    (3, 0, 'Home / Casa', 'home / casa', 0, 3, 3, 0, 0, 0),
    (4, 0, 'Nature / Naturaleza', 'nature / naturaleza', 0, 4, 4, 0, 0, 0);

-- English headwords
INSERT INTO items_info (ii_i_id, ii_i_title, ii_lang, ii_col_int_2, ii_col_text_1) VALUES
    (1, 'apple', 0, 2, 'ǂ apple'),
    (2, 'bed', 0, 3, 'ǂ bed'),
    (3, 'bird', 0, 1, 'ǂ bird'),
    (4, 'bread', 0, 2, 'ǂ bread'),
    (5, 'cat', 0, 1, 'ǂ cat'),
    (6, 'chair', 0, 3, 'ǂ chair'),
    (7, 'cheese', 0, 2, 'ǂ cheese'),
    (8, 'cloud', 0, 4, 'ǂ cloud'),
    (9, 'dog', 0, 1, 'ǂ dog'),
    (10, 'door', 0, 3, 'ǂ door'),
    (11, 'egg', 0, 2, 'ǂ egg'),
    (12, 'fish', 0, 1, 'ǂ fish'),
    (13, 'flower', 0, 4, 'ǂ flower'),
    (14, 'horse', 0, 1, 'ǂ horse'),
    (15, 'house', 0, 3, 'ǂ house'),
    (16, 'kitchen', 0, 3, 'ǂ kitchen'),
    (17, 'milk', 0, 2, 'ǂ milk'),
    (18, 'mountain', 0, 4, 'ǂ mountain'),
    (19, 'mouse', 0, 1, 'ǂ mouse'),
    (20, 'river', 0, 4, 'ǂ river'),
    (21, 'sheep', 0, 1, 'ǂ sheep'),
    (22, 'stone', 0, 4, 'ǂ stone'),
    (23, 'sugar', 0, 2, 'ǂ sugar'),
    (24, 'sun', 0, 4, 'ǂ sun'),
    (25, 'table', 0, 3, 'ǂ table'),
    (26, 'tree', 0, 4, 'ǂ tree'),
    (27, 'water', 0, 2, 'ǂ water'),
    (28, 'window', 0, 3, 'ǂ window');

-- English headwords: descriptions (UTF-8 HTML stored as BLOB, not compressed)
INSERT INTO items (i_id, i_body) VALUES
    (1, CAST('<p><i>noun</i></p><p><b>manzana</b> <i>(f.)</i></p><p>A round fruit with red or green skin.</p><p><i>An apple a day.</i><br>Una manzana al día.</p>' AS BLOB)),
    (2, CAST('<p><i>noun</i></p><p><b>cama</b> <i>(f.)</i></p><p>A piece of furniture for sleeping.</p><p><i>I go to bed at ten.</i><br>Me voy a la cama a las diez.</p>' AS BLOB)),
    (3, CAST('<p><i>noun</i></p><p><b>pájaro</b> <i>(m.)</i></p><p>An animal with feathers and wings.</p><p><i>A bird sings in the tree.</i><br>Un pájaro canta en el árbol.</p>' AS BLOB)),
    (4, CAST('<p><i>noun</i></p><p><b>pan</b> <i>(m.)</i></p><p>A food made from flour, water and yeast.</p><p><i>I buy bread every morning.</i><br>Compro pan cada mañana.</p>' AS BLOB)),
    (5, CAST('<p><i>noun</i></p><p><b>gato</b> <i>(m.)</i></p><p>A small furry animal often kept as a pet.</p><p><i>The cat sleeps on the sofa.</i><br>El gato duerme en el sofá.</p>' AS BLOB)),
    (6, CAST('<p><i>noun</i></p><p><b>silla</b> <i>(f.)</i></p><p>A seat for one person, with a back.</p><p><i>Sit on this chair.</i><br>Siéntate en esta silla.</p>' AS BLOB)),
    (7, CAST('<p><i>noun</i></p><p><b>queso</b> <i>(m.)</i></p><p>A food made from milk.</p><p><i>This cheese comes from Spain.</i><br>Este queso viene de España.</p>' AS BLOB)),
    (8, CAST('<p><i>noun</i></p><p><b>nube</b> <i>(f.)</i></p><p>A white or grey mass in the sky.</p><p><i>A dark cloud brings rain.</i><br>Una nube oscura trae lluvia.</p>' AS BLOB)),
    (9, CAST('<p><i>noun</i></p><p><b>perro</b> <i>(m.)</i></p><p>An animal kept as a pet or to guard a house.</p><p><i>The dog barks at night.</i><br>El perro ladra por la noche.</p>' AS BLOB)),
    (10, CAST('<p><i>noun</i></p><p><b>puerta</b> <i>(f.)</i></p><p>The way into a room or a building.</p><p><i>Please close the door.</i><br>Cierra la puerta, por favor.</p>' AS BLOB)),
    (11, CAST('<p><i>noun</i></p><p><b>huevo</b> <i>(m.)</i></p><p>The round object a hen lays.</p><p><i>I eat an egg for breakfast.</i><br>Como un huevo en el desayuno.</p>' AS BLOB)),
    (12, CAST('<p><i>noun</i></p><p><b>pez</b> <i>(m.)</i></p><p>An animal that lives and swims in water.</p><p><i>The fish swims in the river.</i><br>El pez nada en el río.</p>' AS BLOB)),
    (13, CAST('<p><i>noun</i></p><p><b>flor</b> <i>(f.)</i></p><p>The coloured part of a plant.</p><p><i>She picks a red flower.</i><br>Ella coge una flor roja.</p>' AS BLOB)),
    (14, CAST('<p><i>noun</i></p><p><b>caballo</b> <i>(m.)</i></p><p>A large animal that people ride.</p><p><i>She rides a white horse.</i><br>Ella monta un caballo blanco.</p>' AS BLOB)),
    (15, CAST('<p><i>noun</i></p><p><b>casa</b> <i>(f.)</i></p><p>A building where people live.</p><p><i>Their house is near the sea.</i><br>Su casa está cerca del mar.</p>' AS BLOB)),
    (16, CAST('<p><i>noun</i></p><p><b>cocina</b> <i>(f.)</i></p><p>The room where food is cooked.</p><p><i>We eat in the kitchen.</i><br>Comemos en la cocina.</p>' AS BLOB)),
    (17, CAST('<p><i>noun</i></p><p><b>leche</b> <i>(f.)</i></p><p>A white drink that comes from cows.</p><p><i>The child drinks milk.</i><br>El niño bebe leche.</p>' AS BLOB)),
    (18, CAST('<p><i>noun</i></p><p><b>montaña</b> <i>(f.)</i></p><p>A very high hill.</p><p><i>They climb the mountain.</i><br>Suben la montaña.</p>' AS BLOB)),
    (19, CAST('<p><i>noun</i></p><p><b>ratón</b> <i>(m.)</i></p><p>A small animal with a long tail.</p><p><i>The mouse eats the cheese.</i><br>El ratón come el queso.</p>' AS BLOB)),
    (20, CAST('<p><i>noun</i></p><p><b>río</b> <i>(m.)</i></p><p>A large stream of water that flows to the sea.</p><p><i>The river is very wide here.</i><br>El río es muy ancho aquí.</p>' AS BLOB)),
    (21, CAST('<p><i>noun</i></p><p><b>oveja</b> <i>(f.)</i></p><p>A farm animal kept for its wool.</p><p><i>The sheep are in the field.</i><br>Las ovejas están en el campo.</p>' AS BLOB)),
    (22, CAST('<p><i>noun</i></p><p><b>piedra</b> <i>(f.)</i></p><p>A small piece of rock.</p><p><i>He throws a stone into the lake.</i><br>Él tira una piedra al lago.</p>' AS BLOB)),
    (23, CAST('<p><i>noun</i></p><p><b>azúcar</b> <i>(m.)</i></p><p>A sweet substance used in food and drinks.</p><p><i>No sugar in my coffee, please.</i><br>Sin azúcar en mi café, por favor.</p>' AS BLOB)),
    (24, CAST('<p><i>noun</i></p><p><b>sol</b> <i>(m.)</i></p><p>The star that gives the Earth its light.</p><p><i>The sun is hot today.</i><br>Hoy el sol calienta mucho.</p>' AS BLOB)),
    (25, CAST('<p><i>noun</i></p><p><b>mesa</b> <i>(f.)</i></p><p>A piece of furniture with a flat top and legs.</p><p><i>Dinner is on the table.</i><br>La cena está en la mesa.</p>' AS BLOB)),
    (26, CAST('<p><i>noun</i></p><p><b>árbol</b> <i>(m.)</i></p><p>A tall plant with a trunk and branches.</p><p><i>The tree has green leaves.</i><br>El árbol tiene hojas verdes.</p>' AS BLOB)),
    (27, CAST('<p><i>noun</i></p><p><b>agua</b> <i>(f.)</i></p><p>The clear liquid that falls as rain.</p><p><i>Can I have a glass of water?</i><br>¿Me da un vaso de agua?</p>' AS BLOB)),
    (28, CAST('<p><i>noun</i></p><p><b>ventana</b> <i>(f.)</i></p><p>An opening in a wall that lets in light.</p><p><i>Open the window.</i><br>Abre la ventana.</p>' AS BLOB));

-- English headwords: full-text search rows
INSERT INTO search_items (docid, search_i_id, i_title) VALUES
    (1, 1, 'ǂ a p p l e ǁ'),
    (2, 2, 'ǂ b e d ǁ'),
    (3, 3, 'ǂ b i r d ǁ'),
    (4, 4, 'ǂ b r e a d ǁ'),
    (5, 5, 'ǂ c a t ǁ'),
    (6, 6, 'ǂ c h a i r ǁ'),
    (7, 7, 'ǂ c h e e s e ǁ'),
    (8, 8, 'ǂ c l o u d ǁ'),
    (9, 9, 'ǂ d o g ǁ'),
    (10, 10, 'ǂ d o o r ǁ'),
    (11, 11, 'ǂ e g g ǁ'),
    (12, 12, 'ǂ f i s h ǁ'),
    (13, 13, 'ǂ f l o w e r ǁ'),
    (14, 14, 'ǂ h o r s e ǁ'),
    (15, 15, 'ǂ h o u s e ǁ'),
    (16, 16, 'ǂ k i t c h e n ǁ'),
    (17, 17, 'ǂ m i l k ǁ'),
    (18, 18, 'ǂ m o u n t a i n ǁ'),
    (19, 19, 'ǂ m o u s e ǁ'),
    (20, 20, 'ǂ r i v e r ǁ'),
    (21, 21, 'ǂ s h e e p ǁ'),
    (22, 22, 'ǂ s t o n e ǁ'),
    (23, 23, 'ǂ s u g a r ǁ'),
    (24, 24, 'ǂ s u n ǁ'),
    (25, 25, 'ǂ t a b l e ǁ'),
    (26, 26, 'ǂ t r e e ǁ'),
    (27, 27, 'ǂ w a t e r ǁ'),
    (28, 28, 'ǂ w i n d o w ǁ');

-- Spanish headwords
INSERT INTO items_info (ii_i_id, ii_i_title, ii_lang, ii_col_int_2, ii_col_text_1) VALUES
    (29, 'agua', 1, 2, 'ǂ agua'),
    (30, 'árbol', 1, 4, 'ǂ arbol'),
    (31, 'azúcar', 1, 2, 'ǂ azucar'),
    (32, 'caballo', 1, 1, 'ǂ caballo'),
    (33, 'cama', 1, 3, 'ǂ cama'),
    (34, 'casa', 1, 3, 'ǂ casa'),
    (35, 'cocina', 1, 3, 'ǂ cocina'),
    (36, 'flor', 1, 4, 'ǂ flor'),
    (37, 'gato', 1, 1, 'ǂ gato'),
    (38, 'huevo', 1, 2, 'ǂ huevo'),
    (39, 'leche', 1, 2, 'ǂ leche'),
    (40, 'manzana', 1, 2, 'ǂ manzana'),
    (41, 'mesa', 1, 3, 'ǂ mesa'),
    (42, 'montaña', 1, 4, 'ǂ montana'),
    (43, 'nube', 1, 4, 'ǂ nube'),
    (44, 'oveja', 1, 1, 'ǂ oveja'),
    (45, 'pájaro', 1, 1, 'ǂ pajaro'),
    (46, 'pan', 1, 2, 'ǂ pan'),
    (47, 'perro', 1, 1, 'ǂ perro'),
    (48, 'pez', 1, 1, 'ǂ pez'),
    (49, 'piedra', 1, 4, 'ǂ piedra'),
    (50, 'puerta', 1, 3, 'ǂ puerta'),
    (51, 'queso', 1, 2, 'ǂ queso'),
    (52, 'ratón', 1, 1, 'ǂ raton'),
    (53, 'río', 1, 4, 'ǂ rio'),
    (54, 'silla', 1, 3, 'ǂ silla'),
    (55, 'sol', 1, 4, 'ǂ sol'),
    (56, 'ventana', 1, 3, 'ǂ ventana');

-- Spanish headwords: descriptions (UTF-8 HTML stored as BLOB, not compressed)
INSERT INTO items (i_id, i_body) VALUES
    (29, CAST('<p><i>sustantivo femenino</i></p><p><b>water</b></p><p>Líquido transparente que cae como lluvia.</p><p><i>¿Me da un vaso de agua?</i><br>Can I have a glass of water?</p>' AS BLOB)),
    (30, CAST('<p><i>sustantivo masculino</i></p><p><b>tree</b></p><p>Planta alta con tronco y ramas.</p><p><i>El árbol tiene hojas verdes.</i><br>The tree has green leaves.</p>' AS BLOB)),
    (31, CAST('<p><i>sustantivo masculino</i></p><p><b>sugar</b></p><p>Sustancia dulce para comidas y bebidas.</p><p><i>Sin azúcar en mi café, por favor.</i><br>No sugar in my coffee, please.</p>' AS BLOB)),
    (32, CAST('<p><i>sustantivo masculino</i></p><p><b>horse</b></p><p>Animal grande que se usa para montar.</p><p><i>Ella monta un caballo blanco.</i><br>She rides a white horse.</p>' AS BLOB)),
    (33, CAST('<p><i>sustantivo femenino</i></p><p><b>bed</b></p><p>Mueble para dormir.</p><p><i>Me voy a la cama a las diez.</i><br>I go to bed at ten.</p>' AS BLOB)),
    (34, CAST('<p><i>sustantivo femenino</i></p><p><b>house</b></p><p>Edificio donde vive la gente.</p><p><i>Su casa está cerca del mar.</i><br>Their house is near the sea.</p>' AS BLOB)),
    (35, CAST('<p><i>sustantivo femenino</i></p><p><b>kitchen</b></p><p>Habitación donde se prepara la comida.</p><p><i>Comemos en la cocina.</i><br>We eat in the kitchen.</p>' AS BLOB)),
    (36, CAST('<p><i>sustantivo femenino</i></p><p><b>flower</b></p><p>Parte de colores de una planta.</p><p><i>Ella coge una flor roja.</i><br>She picks a red flower.</p>' AS BLOB)),
    (37, CAST('<p><i>sustantivo masculino</i></p><p><b>cat</b></p><p>Animal pequeño de pelo suave que vive con las personas.</p><p><i>El gato duerme en el sofá.</i><br>The cat sleeps on the sofa.</p>' AS BLOB)),
    (38, CAST('<p><i>sustantivo masculino</i></p><p><b>egg</b></p><p>Lo que pone la gallina.</p><p><i>Como un huevo en el desayuno.</i><br>I eat an egg for breakfast.</p>' AS BLOB)),
    (39, CAST('<p><i>sustantivo femenino</i></p><p><b>milk</b></p><p>Bebida blanca que dan las vacas.</p><p><i>El niño bebe leche.</i><br>The child drinks milk.</p>' AS BLOB)),
    (40, CAST('<p><i>sustantivo femenino</i></p><p><b>apple</b></p><p>Fruta redonda de piel roja o verde.</p><p><i>Una manzana al día.</i><br>An apple a day.</p>' AS BLOB)),
    (41, CAST('<p><i>sustantivo femenino</i></p><p><b>table</b></p><p>Mueble con una tabla plana sobre patas.</p><p><i>La cena está en la mesa.</i><br>Dinner is on the table.</p>' AS BLOB)),
    (42, CAST('<p><i>sustantivo femenino</i></p><p><b>mountain</b></p><p>Elevación muy alta del terreno.</p><p><i>Suben la montaña.</i><br>They climb the mountain.</p>' AS BLOB)),
    (43, CAST('<p><i>sustantivo femenino</i></p><p><b>cloud</b></p><p>Masa blanca o gris en el cielo.</p><p><i>Una nube oscura trae lluvia.</i><br>A dark cloud brings rain.</p>' AS BLOB)),
    (44, CAST('<p><i>sustantivo femenino</i></p><p><b>sheep</b></p><p>Animal de granja que da lana.</p><p><i>Las ovejas están en el campo.</i><br>The sheep are in the field.</p>' AS BLOB)),
    (45, CAST('<p><i>sustantivo masculino</i></p><p><b>bird</b></p><p>Animal con plumas y alas.</p><p><i>Un pájaro canta en el árbol.</i><br>A bird sings in the tree.</p>' AS BLOB)),
    (46, CAST('<p><i>sustantivo masculino</i></p><p><b>bread</b></p><p>Alimento hecho con harina, agua y levadura.</p><p><i>Compro pan cada mañana.</i><br>I buy bread every morning.</p>' AS BLOB)),
    (47, CAST('<p><i>sustantivo masculino</i></p><p><b>dog</b></p><p>Animal doméstico que acompaña a las personas o guarda la casa.</p><p><i>El perro ladra por la noche.</i><br>The dog barks at night.</p>' AS BLOB)),
    (48, CAST('<p><i>sustantivo masculino</i></p><p><b>fish</b></p><p>Animal que vive y nada en el agua.</p><p><i>El pez nada en el río.</i><br>The fish swims in the river.</p>' AS BLOB)),
    (49, CAST('<p><i>sustantivo femenino</i></p><p><b>stone</b></p><p>Trozo pequeño de roca.</p><p><i>Él tira una piedra al lago.</i><br>He throws a stone into the lake.</p>' AS BLOB)),
    (50, CAST('<p><i>sustantivo femenino</i></p><p><b>door</b></p><p>Entrada de una habitación o de un edificio.</p><p><i>Cierra la puerta, por favor.</i><br>Please close the door.</p>' AS BLOB)),
    (51, CAST('<p><i>sustantivo masculino</i></p><p><b>cheese</b></p><p>Alimento hecho con leche.</p><p><i>Este queso viene de España.</i><br>This cheese comes from Spain.</p>' AS BLOB)),
    (52, CAST('<p><i>sustantivo masculino</i></p><p><b>mouse</b></p><p>Animal pequeño de cola larga.</p><p><i>El ratón come el queso.</i><br>The mouse eats the cheese.</p>' AS BLOB)),
    (53, CAST('<p><i>sustantivo masculino</i></p><p><b>river</b></p><p>Corriente de agua que va al mar.</p><p><i>El río es muy ancho aquí.</i><br>The river is very wide here.</p>' AS BLOB)),
    (54, CAST('<p><i>sustantivo femenino</i></p><p><b>chair</b></p><p>Asiento con respaldo para una persona.</p><p><i>Siéntate en esta silla.</i><br>Sit on this chair.</p>' AS BLOB)),
    (55, CAST('<p><i>sustantivo masculino</i></p><p><b>sun</b></p><p>Estrella que da luz a la Tierra.</p><p><i>Hoy el sol calienta mucho.</i><br>The sun is hot today.</p>' AS BLOB)),
    (56, CAST('<p><i>sustantivo femenino</i></p><p><b>window</b></p><p>Abertura en la pared que deja entrar la luz.</p><p><i>Abre la ventana.</i><br>Open the window.</p>' AS BLOB));

-- Spanish headwords: full-text search rows
INSERT INTO search_items (docid, search_i_id, i_title) VALUES
    (29, 29, 'ǂ a g u a ǁ'),
    (30, 30, 'ǂ a r b o l ǁ'),
    (31, 31, 'ǂ a z u c a r ǁ'),
    (32, 32, 'ǂ c a b a l l o ǁ'),
    (33, 33, 'ǂ c a m a ǁ'),
    (34, 34, 'ǂ c a s a ǁ'),
    (35, 35, 'ǂ c o c i n a ǁ'),
    (36, 36, 'ǂ f l o r ǁ'),
    (37, 37, 'ǂ g a t o ǁ'),
    (38, 38, 'ǂ h u e v o ǁ'),
    (39, 39, 'ǂ l e c h e ǁ'),
    (40, 40, 'ǂ m a n z a n a ǁ'),
    (41, 41, 'ǂ m e s a ǁ'),
    (42, 42, 'ǂ m o n t a n a ǁ'),
    (43, 43, 'ǂ n u b e ǁ'),
    (44, 44, 'ǂ o v e j a ǁ'),
    (45, 45, 'ǂ p a j a r o ǁ'),
    (46, 46, 'ǂ p a n ǁ'),
    (47, 47, 'ǂ p e r r o ǁ'),
    (48, 48, 'ǂ p e z ǁ'),
    (49, 49, 'ǂ p i e d r a ǁ'),
    (50, 50, 'ǂ p u e r t a ǁ'),
    (51, 51, 'ǂ q u e s o ǁ'),
    (52, 52, 'ǂ r a t o n ǁ'),
    (53, 53, 'ǂ r i o ǁ'),
    (54, 54, 'ǂ s i l l a ǁ'),
    (55, 55, 'ǂ s o l ǁ'),
    (56, 56, 'ǂ v e n t a n a ǁ');


-- Item count of every category.
UPDATE category SET c_i_count = (SELECT COUNT(*) FROM items_info WHERE ii_col_int_2 = c_id);

PRAGMA user_version = 1;
