# Builds src/main/assets/dictionary/wiktionary-en-zh.sqlite and its manifest.json from a few
# Wiktionary entries (CC BY-SA 4.0). Run from the project root: python3 tools/dictionary.py
import hashlib, json, sqlite3, os
out = "src/main/assets/dictionary/"
entries = [
    ("run", "verb", "跑；奔跑；运行", ["to move swiftly on foot", "to operate or manage"], {}),
    ("carry", "verb", "携带；搬运", ["to lift and take from one place to another"], {}),
    ("color", "noun", "颜色；色彩", ["the spectral composition of visible light"], {}),
    ("colour", "noun", "", ["alternative spelling of color"], {"altOf": ["color"], "tags": ["alt-of"]}),
    ("child", "noun", "孩子；儿童", ["a person who has not yet reached adulthood"], {}),
    ("children", "noun", "", ["plural of child"], {"formOf": ["child"], "tags": ["form-of", "plural"]}),
    ("London", "name", "伦敦", ["the capital city of the United Kingdom"], {}),
    ("run out", "verb", "用完；耗尽", ["to have none left"], {}),
    ("in the long run", "phrase", "从长远来看", ["over a long period of time"], {}),
]
forms = [("ran", "run", "past"), ("running", "run", "present participle")]
path = out + "wiktionary-en-zh.sqlite"
if os.path.exists(path): os.remove(path)
db = sqlite3.connect(path)
db.execute("CREATE TABLE entries(word TEXT PRIMARY KEY, lookup TEXT NOT NULL, payload TEXT NOT NULL)")
db.execute("CREATE INDEX entries_lookup ON entries(lookup)")
db.execute("CREATE TABLE forms(form TEXT NOT NULL, word TEXT NOT NULL, kind TEXT NOT NULL)")
db.execute("CREATE INDEX forms_form ON forms(form)")
db.execute("CREATE TABLE metadata(key TEXT PRIMARY KEY, value TEXT NOT NULL)")
for word, pos, translation, glosses, extra in entries:
    sense = {"glosses": glosses}
    if "tags" in extra: sense["tags"] = extra.pop("tags")
    payload = dict(word=word, pos=pos, translation=translation, senses=[sense], source="Wiktionary",
                   sourceType="wiktionary", sourceUrl="https://en.wiktionary.org/wiki/" + word.replace(" ", "_"),
                   historyUrl="https://en.wiktionary.org/w/index.php?title=" + word.replace(" ", "_") + "&action=history",
                   license="CC BY-SA 4.0", licenseUrl="https://creativecommons.org/licenses/by-sa/4.0/",
                   dataVersion="1", **extra)
    db.execute("INSERT INTO entries VALUES (?, ?, ?)", (word, word.lower(), json.dumps(payload, ensure_ascii=False)))
db.executemany("INSERT INTO forms VALUES (?, ?, ?)", forms)
db.executemany("INSERT INTO metadata VALUES (?, ?)", [("source", "Wiktionary"), ("license", "CC BY-SA 4.0"), ("dictionaryVersion", "1")])
db.commit(); db.execute("VACUUM"); db.close()
manifest = {"schemaVersion": 1, "databaseFile": "wiktionary-en-zh.sqlite",
            "databaseSha256": hashlib.sha256(open(path, "rb").read()).hexdigest(), "dictionaryVersion": "1",
            "source": "Wiktionary", "sourceUrl": "https://en.wiktionary.org/", "license": "CC BY-SA 4.0",
            "licenseUrl": "https://creativecommons.org/licenses/by-sa/4.0/",
            "attribution": "Entries and translations from Wiktionary contributors, CC BY-SA 4.0."}
json.dump(manifest, open(out + "manifest.json", "w"), ensure_ascii=False, indent=1)
